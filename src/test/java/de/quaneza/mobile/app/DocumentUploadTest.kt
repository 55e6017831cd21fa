package de.quaneza.mobile.app

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import app.config.model.OcrResult
import com.github.barteksc.pdfviewer.PDFView
import de.quaneza.mobile.R
import de.quaneza.scanlib.classification.OcrLayer
import de.quaneza.scanlib.provider.ScanServices
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** An upload from the action sheet: the pages imported in the scan screens become a document on the server. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the scan screens decode and draw the pages as on a device
class DocumentUploadTest {
    @get:Rule val app = App()

    @Test
    fun upload() {
        app.server.store.removeBankAccount("p-anna")
        app.server.store.setAttribute("p-anna", "pcp_optin_required", "enabled")
        app.signIn().openScan()

        // The server has no IBAN of the main profile: the scan asks for one, and the server refuses a wrong one.
        app.awaitView(R.id.ibanEditText).type(R.id.ibanEditText, "DE00 1234 5678").tap(R.id.confirmButton).awaitText("Please enter a valid IBAN.")
        app.type(R.id.ibanEditText, "DE89 3704 0044 0532 0130 00").tap(R.id.confirmButton).awaitText("IBAN added").tap("Continue")
        assertEquals("DE89370400440532013000", app.server.store.ibanOf("p-anna"))

        app.awaitText("For whom is this document?").tap("Anna Beispiel").tap("Continue")
        app.awaitText("To-do").tap("Document").awaitText("Next").tap("Next").tap("Next").tap("Next")
        // The recogniser reads a page count on the pages (ML Kit's native part is missing here).
        ScanServices.ocrProvider = object : OcrLayer {
            override val hasPendingTask = false
            override fun recognize(uri: android.net.Uri) = Single.just(OcrResult("Rechnung Seite 1 von 2", 1))
        }
        app.importPage(scanPicture("first.jpg")).awaitText("Rotate").tap("Done")
        app.addPage(scanPicture("second.jpg")).awaitText("Rotate").tap("Done")
        app.addPage(scanPdf("third.pdf")).settle({ app.scanGallery().adapter!!.itemCount == 4 })

        // The missing page warning holds the upload back until it is confirmed.
        val warning = app.awaitText("Page missing?").find<RecyclerView>(de.quaneza.scanlib.R.id.R5).getChildAt(0)
        assertFalse(app.scanSubmit().isEnabled)
        warning.findViewById<View>(de.quaneza.scanlib.R.id.scanlib_recommendation_checkarea).performClick()
        app.settle()
        assertTrue(warning.findViewById<CheckBox>(de.quaneza.scanlib.R.id.scanlib_recommendation_checkbox).isChecked)
        app.scanSubmit().performClick()
        app.settle()

        // The profile needs the primary doctor's consent; the upload runs in the documents tab.
        app.awaitView(R.id.yesButton).tap(R.id.yesButton).finishForResult()
        app.awaitText("Upload in progress").tap("OK").awaitText("Upload successful")
        val uploaded = app.serverDocuments().first()
        assertEquals(3, uploaded["pages"])
        // The yes is sent as the primary doctor's confirmation, not as consent to transfer payment data.
        val metadata = uploaded["metadata"] as com.google.gson.JsonObject
        assertTrue(metadata["affirmed_primary_doctor_principle"].asBoolean)
        assertFalse(metadata["transfer_consent"].asBoolean)
        assertEquals(uploaded["name"], app.shownDocuments().first())
        // Its PDF at the server holds the pages sent, the two pictures and the PDF's page, each whatever its label.
        app.openDocument(uploaded["name"] as String).settle({ app.findOrNull<PDFView>(R.id.pdfView)?.pageCount == 3 })
    }
}
