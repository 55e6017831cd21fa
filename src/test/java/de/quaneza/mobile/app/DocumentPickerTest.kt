/*
 * Adds a two-page document to the second profile only and opens a new chat. Through the attach
 * button it reaches the picker, where choosing that profile lists this document and neither of the
 * main profile's documents. Opening the document shows its preview with the name in the toolbar,
 * and the send button stays disabled until a message is typed. Closing gives RESULT_CANCELED, and
 * back in the chat the input is empty and the document isn't shown.
 */
package de.quaneza.mobile.app

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The document picker from the chat's attach action: the chosen profile's documents, a document's message step
 * with its preview; closed, it hands nothing back. (Picking and sending, handed back into the chat: ChatAttachTest.)
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class DocumentPickerTest {
    @get:Rule val app = App()

    @Test
    fun picker() {
        val record = "Vaccination record"
        val id = app.server.store.addDocument("p-ben", record, "letter", "letter", 2)
        app.server.store.addPage(id, jpeg(), "image/jpeg")
        app.server.store.addPage(id, jpeg(), "image/jpeg")
        app.signIn().tab(2).awaitText("Start a chat").tap("Start a chat").newIntent().awaitView(R.id.messageInput)
        app.tap(R.id.attachDocumentButton).startNext().awaitText("Ben Beispiel").tap("Ben Beispiel").tap("Continue").awaitText(record)
        assertFalse(app.shows("Invoice Dr. Weber") || app.shows("Your insurance certificate"))

        app.tap(record).settle({ app.findOrNull<PDFView>(R.id.pdfView)?.pageCount == 2 })
        // The name must be found exactly once inside the toolbar, not only somewhere on the
        // screen.
        assertEquals(1, ArrayList<View>().also { app.find<View>(R.id.toolbar).findViewsWithText(it, record, View.FIND_VIEWS_WITH_TEXT) }.size)
        assertFalse(app.find<View>(R.id.sendButton).isEnabled)
        app.type(R.id.messageInput, "For the paediatrician")
        // A typed message is what enables sending.
        assertTrue(app.find<View>(R.id.sendButton).isEnabled)

        app.tap(R.id.toolbarClose)
        // The result code is read from the picker before finishForResult hands it back to the
        // chat.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(app.top).resultCode)
        app.finishForResult().awaitView(R.id.messageInput)
        // The message typed in the picker must not carry over into the chat's own input.
        assertEquals("", app.find<TextView>(R.id.messageInput).text.toString())
        assertFalse(app.shows(record))
    }
}
