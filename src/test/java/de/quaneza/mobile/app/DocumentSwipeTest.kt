/*
 * Swipes rows of the documents list and checks the effect on the server store and on the rows. A
 * left swipe toggles marked_as_paid on an invoice and leaves a certificate unchanged. A right
 * swipe starts a chooser, whose answer, a temporary file, must receive a PDF. Last, a layout
 * listener counts how often the swipe onboarding overlay becomes visible over two pull-to-refresh
 * rounds, each adding a document, and the second round must not raise the count.
 */
package de.quaneza.mobile.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/** The list's swipe actions: mark paid and unpaid (to the left), export (to the right); the swipe onboarding. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class DocumentSwipeTest {
    @get:Rule val app = App()

    private val weber = "Invoice Dr. Weber"
    private val berger = "Invoice Dr. Berger"

    @Test
    fun swipeActions() {
        app.server.store.addDocument("p-anna", berger, "other-invoice", "invoice", 20)
        app.server.store.addDocument("p-anna", "Medical certificate", "medical-certificate", "certificate", 21)
        app.signIn().openDocumentsTab()

        app.swipeRow(weber, toLeft = true).settle({ app.serverDocument(weber)["marked_as_paid"] == true })
        app.swipeRow(berger, toLeft = true).settle({ app.serverDocument(berger)["marked_as_paid"] == true })
        app.settle({ paidMark(weber) && paidMark(berger) })
        // A second left swipe on the same row flips it back to unpaid, while the other invoice
        // keeps its mark.
        app.swipeRow(weber, toLeft = true).settle({ app.serverDocument(weber)["marked_as_paid"] == false })
        app.settle({ !paidMark(weber) && paidMark(berger) })
        // The certificate's swipe gives nothing to wait for, so settle runs for a fixed 3 s before
        // the server flag is read.
        app.swipeRow("Medical certificate", toLeft = true).settle(timeoutMs = 3_000)
        assertEquals(false, app.serverDocument("Medical certificate")["marked_as_paid"])

        app.swipeRow("Statement for your invoice", toLeft = false)
        // The peek waits for the chooser without taking it; nextStartedActivityForResult then
        // takes it so its intent can be answered.
        val chooser = app.settle({ shadowOf(app.activity).peekNextStartedActivityForResult() != null }).let { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val target = File.createTempFile("export", ".pdf")
        // The answer carries a file URI, and the export writes into that file.
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        app.settle({ target.length() > 0 })
        // Only the first four bytes are compared, the PDF header.
        assertEquals("%PDF", String(target.readBytes().copyOf(4)))

        val overlay = app.find<View>(R.id.documentList).rootView.findViewById<View>(R.id.swipeOnboardingOverlayTop)
        var shown = 0
        var visible = false
        // Counts rising edges only: shown grows when the overlay goes from hidden to visible, so a
        // visibility that lasts over many layouts counts once.
        overlay.viewTreeObserver.addOnGlobalLayoutListener { (overlay.visibility == View.VISIBLE).let { if (it && !visible) shown++; visible = it } }
        app.server.store.addDocument("p-anna", "Letter on your tariff", "letter", "letter", 1)
        // Waits until the overlay has shown at least once and is hidden again.
        pullToRefresh().awaitText("Letter on your tariff").settle({ shown > 0 && !visible })
        val onboardings = shown
        app.server.store.addDocument("p-anna", "Second letter", "letter", "letter", 0)
        pullToRefresh().awaitText("Second letter").settle(timeoutMs = 5_000)
        // After a fixed 5 s, the count must still equal the first round's, so the onboarding
        // didn't show again.
        assertEquals(onboardings, shown)
    }

    /** Pulls the list down from its top; the spinner's view animation runs as drawn (its end starts the refresh). */
    private fun pullToRefresh(): App {
        // This switch is global and stays on for the rest of the test.
        ShadowView.setUseRealViewAnimations(true)
        app.find<RecyclerView>(R.id.documentList).scrollToPosition(0)
        val list = app.settle().find<View>(R.id.swipeRefresh)
        // The drag runs down the list's middle from 10 px below its top to 80% of its height; for
        // a list 1000 px high, that is from y 10 to y 800.
        return app.drag(list, list.width / 2f, 10f, list.width / 2f, list.height * 0.8f).frames()
    }

    /**
     * Any visibility other than VISIBLE, GONE or INVISIBLE, counts as unpaid.
     */
    private fun paidMark(name: String) = app.row(name).findViewById<View>(R.id.paidMarkLabel).visibility == View.VISIBLE
}
