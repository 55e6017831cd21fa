/*
 * Opens an unread timeline event and checks its medications, treatments, diagnosis, address,
 * document statement and map. It then waits until the server's store records the event as read,
 * and taps the attached invoice through to the document preview.
 */
package de.quaneza.mobile.app

import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.main.documents.DocumentPreviewActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** An event's detail with its medications, treatments, diagnoses, documents and map; a document opens. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class EventDetailTest {
    @get:Rule
    val app = App()

    @Test
    fun eventDetail() {
        app.signIn().awaitText("Visit at Dr. Weber")
        assertFalse(app.server.store.timelineEventRead("Visit at Dr. Weber"))
        app.tap("Visit at Dr. Weber").awaitText("Meniscus irritation").awaitText("Invoice Dr. Weber")
        listOf("Ibuprofen 400", "Diclofenac gel", "Six sessions of physiotherapy", "Knee bandage for two weeks", "Knee strain",
            "Invalidenstraße 3", "Statement for your invoice").forEach { assertTrue(it, app.shows(it)) }
        assertTrue(app.find<View>(R.id.map).isShown)
        // The read flag is checked false before opening and only polled here, so the assertion is
        // that opening the detail marks it read.
        app.settle({ app.server.store.timelineEventRead("Visit at Dr. Weber") })

        app.tap("Invoice Dr. Weber")
        // The tap only requests the preview; startNext has to run before app.top can be the
        // preview activity.
        app.startNext()
        assertTrue(app.top is DocumentPreviewActivity)
        app.awaitText("Invoice Dr. Weber")
    }
}
