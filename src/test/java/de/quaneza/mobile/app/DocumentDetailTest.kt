/*
 * Adds a document of two JPEG pages to the main profile's server store, opens it from the
 * documents tab and waits for the PDF viewer to count two pages. It then checks that the server
 * marks it read while another document stays unread, and that its list row drops the unread dot. A
 * second document's detail shows the resolution sheet's amounts and leads on to the invoice it
 * refers to.
 */
package de.quaneza.mobile.app

import android.view.View
import com.github.barteksc.pdfviewer.PDFView
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A document's detail: its PDF from the server in the viewer (pages counted), read on the server; a claim's resolution sheet. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class DocumentDetailTest {
    @get:Rule val app = App()

    @Test
    fun documentDetail() {
        val xray = "X-ray of the knee"
        val id = app.server.store.addDocument("p-anna", xray, "other-invoice", "invoice", 2)
        app.server.store.addPage(id, jpeg(), "image/jpeg")
        // The second page is 800 x 600 against the first's default 600 x 800; the viewer must
        // count both.
        app.server.store.addPage(id, jpeg(800, 600), "image/jpeg")
        app.signIn().openDocumentsTab()

        app.openDocument(xray).settle({ app.findOrNull<PDFView>(R.id.pdfView)?.pageCount == 2 })
        app.settle({ app.serverDocument(xray)["read"] == true })
        assertEquals(false, app.serverDocument("Your insurance certificate")["read"])
        // Back through the toolbar button, the read document's row must no longer show its unread
        // dot.
        app.tap(R.id.ottoToolbarBackButton).settle({ app.row(xray).findViewById<View>(R.id.unreadIndicator).visibility != View.VISIBLE })

        app.openDocument("Statement for your invoice").frames()
        app.settle({ app.findOrNull<PDFView>(R.id.pdfView)?.pageCount == 1 })
        assertEquals("€90.00", app.find<android.widget.TextView>(R.id.resolutionHeader).text.toString())
        assertEquals("€120.00", app.find<android.widget.TextView>(R.id.resolutionInvoiceAmount).text.toString())
        assertTrue(app.shows("Not refunded"))
        // The button opens the invoice's detail, which is recognised by the title shown.
        app.tap(R.id.resolutionGoToInvoice).frames().awaitText("Done")
        assertEquals("Invoice Dr. Weber", app.find<android.widget.TextView>(R.id.twoLineTitle).text.toString())
    }
}
