package de.quaneza.mobile.app

import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.camera.contour.ContourDetectorFrameHandler
import app.camera.contour.ContourDetectorFrameHandler.DetectedFrame
import app.config.model.OcrResult
import app.constants.LicenseException
import app.device.PolygonUtils
import com.bluelinelabs.conductor.Router
import com.github.barteksc.pdfviewer.PDFView
import com.github.chrisbanes.photoview.PhotoView
import de.quaneza.mobile.main.documents.upload.DocumentUploadController
import de.quaneza.mobile.main.documents.upload.ScanActivity
import de.quaneza.mobile.main.documents.upload.ScanFileShareProxyActivity
import de.quaneza.scanlib.ImportController
import de.quaneza.scanlib.ImportSource
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ScanCallback
import de.quaneza.scanlib.ScanConfig
import de.quaneza.scanlib.ScanError
import de.quaneza.scanlib.ScanHandler
import de.quaneza.scanlib.ScanItem
import de.quaneza.scanlib.ScanSource
import de.quaneza.scanlib.camera.CameraFragment
import de.quaneza.scanlib.camera.SnapProcessGuide
import de.quaneza.scanlib.classification.MlKitOcrLayer
import de.quaneza.scanlib.classification.OcrLayer
import de.quaneza.scanlib.edit.widget.TouchImageView
import de.quaneza.scanlib.pagegallery.GalleryController
import de.quaneza.scanlib.preview.GalleryPreviewFragment
import de.quaneza.scanlib.provider.ScanServices
import de.quaneza.scanlib.screens.CropFragment
import de.quaneza.scanlib.screens.PreviewFragment
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.ui.EditPolygonImageView
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The scan screens in the app's ScanActivity, started from the action sheet or by a file shared into the app. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode and draw as on a device
class ScanScreensTest {
    @get:Rule val app = App()

    private val square = listOf(PointF(0.2f, 0.2f), PointF(0.8f, 0.2f), PointF(0.8f, 0.8f), PointF(0.2f, 0.8f))

    private fun gallery(host: Scan) = host.screen!!.view!!.findViewById<RecyclerView>(R.id.v5)

    private fun recommendations(host: Scan) = host.screen!!.view!!.findViewById<RecyclerView>(R.id.R5)

    private fun submitEnabled(host: Scan) = host.screen!!.view!!.findViewWithTag<View>(R.id.p0).isEnabled

    /** Imports a file through the camera screen's import button and the device's file picker. */
    private fun pick(host: Scan, uri: android.net.Uri): org.robolectric.shadows.ShadowActivity.IntentForResult {
        host.awaitScreen<CameraFragment>().view!!.findViewById<View>(R.id.importButton).performClick()
        val picker = app.filePicker()
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        return picker
    }

    /**
     * The scan screens one after the other, each opened anew in one start of the app (an app test's process starts
     * the app once): the camera screen, a picked picture, a shared picture cropped, the gallery, the classification,
     * the pages handed back.
     */
    @Test
    fun scanScreens() {
        app.signIn()
        theCameraScreenStreamsFramesToTheEdgeDetectionAndTakesNoPictureWithoutALicence()
        close()
        aPickedPictureBecomesAnInMemoryPageAndBadFilesAreReported()
        close()
        aPageIsCroppedWithThePolygonEditorAndRotatedBeforeItIsSaved()
        close()
        theGalleryShowsThePagesOpensTheirPreviewsAndDeletesAPage()
        close()
        aSavedPageIsClassifiedFromItsTextAndTheWarningIsConfirmedBeforeTheUpload()
        close()
        theScannerHandsThePagesBackAndReleasesThem()
        close()
    }

    private fun theCameraScreenStreamsFramesToTheEdgeDetectionAndTakesNoPictureWithoutALicence() {
        val host = scan()
        val view = host.awaitScreen<CameraFragment>().view!!
        assertEquals(listOf("status CAMERA"), host.events)
        // The screen attached the edge detection (with the auto-snap and both overlays) to the stand-in camera.
        val edges = view.findViewById<GalleroCameraView>(R.id.cameraView).getFrameHandler(ContourDetectorFrameHandler::class.java)!!
        val results = CopyOnWriteArrayList<Result2<DetectedFrame, LicenseException>>()
        edges.addHandler(object : ContourDetectorFrameHandler.FrameHandler {
            override fun onResult(result: Result2<DetectedFrame, LicenseException>) = results.add(result) && false
        })
        app.settle({ results.size > 1 })
        assertTrue(results.all { it is Result2.Failure && it.error is LicenseException })

        // A detection as the detector reports it moves the hint.
        val guide = view.findViewById<SnapProcessGuide>(R.id.snapProcessGuide)
        assertEquals(host.activity.getString(R.string.scan_hint_default), guide.text)
        edges.dispatchResult(Result2.Success(DetectedFrame(DetectionResult.OK_BUT_TOO_SMALL, square, 90, 640, 480)))
        app.settle()
        assertEquals(host.activity.getString(R.string.scan_hint_too_small), guide.text)
        assertEquals(DetectionResult.OK_BUT_TOO_SMALL, guide.latestResult)

        // The shutter shows the progress, but the camera refuses to shoot.
        view.findViewById<View>(R.id.shutterButton).performClick()
        app.settle()
        assertEquals(View.VISIBLE, host.importController.view!!.findViewById<View>(R.id.progressScrim).visibility)
        assertNull(ScanHandler.get(host.activity).getInMemoryPage())
    }

    private fun aPickedPictureBecomesAnInMemoryPageAndBadFilesAreReported() {
        val host = scan()
        val picker = pick(host, scanPicture("picked.jpg"))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals(listOf("application/pdf", "image/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val preview = host.awaitScreen<PreviewFragment>().view!!
        assertEquals(listOf("status CAMERA", "picker", "picked", "status PICK_PREVIEW"), host.events)
        val page = ScanHandler.get(host.activity).getInMemoryPage()!!
        assertEquals(ImportSource.FILE_PICKER, page.source)
        assertTrue(File(page.originalUri.path!!).length() > 0 && File(page.previewUri.path!!).length() > 0)
        assertNotNull(preview.findViewById<TouchImageView>(R.id.imagePreview).drawable)
        assertEquals("Documents", preview.findViewById<TextView>(R.id.topBarTitle).text)

        // A file that is gone, and an empty one.
        host.events.clear()
        for (uri in listOf(scanPicture("gone.jpg").also { File(it.path!!).delete() }, cacheFile("empty.jpg") {})) {
            host.importController.onActivityResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(uri))
            app.settle()
        }
        assertEquals(listOf("picked", "error IMPORT_FILE_NOT_FOUND", "picked", "error IMPORT_GENERAL"), host.events)
    }

    private fun aPageIsCroppedWithThePolygonEditorAndRotatedBeforeItIsSaved() {
        val host = scan(scanPicture("shared.jpg"))
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuCrop)
        val editor = host.awaitScreen<CropFragment>().view!!.findViewById<EditPolygonImageView>(R.id.imagePreview)
        assertEquals("status CROP", host.events.last())
        // The page had no polygon from the detector, so the editor starts from the corners of the page.
        assertEquals(listOf(PointF(0f, 0f), PointF(1f, 0f), PointF(1f, 1f), PointF(0f, 1f)), editor.polygon)
        editor.setPolygon(square)
        app.settle()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<PreviewFragment>()
        val page = ScanHandler.get(host.activity).getInMemoryPage()!!
        assertEquals(square, page.polygon)

        host.tapMenu(R.id.menuRotate)
        app.settle()
        assertEquals(90f, page.rotation)
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        val saved = ScanHandler.get(host.activity).getPagesSubject().blockingFirst().single()
        assertEquals(PolygonUtils.rotatePolygon(square, 90f), saved.page.polygon)
        assertEquals(ImportSource.SHARE, saved.source)
        assertNull(ScanHandler.get(host.activity).getInMemoryPage())
    }

    private fun theGalleryShowsThePagesOpensTheirPreviewsAndDeletesAPage() {
        // A shared PDF is a page at once; a picture picked after it joins once it is saved.
        val host = scan(scanPdf("shared.pdf"))
        host.awaitScreen<GalleryController>()
        assertEquals("status GALLERY", host.events.last())
        gallery(host).getChildAt(1).performClick() // the cell that adds a page
        pick(host, scanPicture("picked.jpg"))
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        assertEquals(3, gallery(host).adapter!!.itemCount)
        assertEquals(host.activity.getString(R.string.v, 3), host.screen!!.view!!.findViewById<TextView>(R.id.bottomBarItemTitle).text)

        gallery(host).getChildAt(0).performClick()
        val pdfPreview = host.awaitScreen<GalleryPreviewFragment>().view!!
        assertEquals("status GALLERY_PREVIEW", host.events.last())
        assertEquals(View.VISIBLE, pdfPreview.findViewById<PDFView>(R.id.pdf_view).visibility)
        assertEquals(View.GONE, pdfPreview.findViewById<View>(R.id.progress_indicator).visibility)
        host.activity.onBackPressed()
        host.awaitScreen<GalleryController>()
        gallery(host).getChildAt(1).performClick()
        val photo = host.awaitScreen<GalleryPreviewFragment>().view!!.findViewById<PhotoView>(R.id.photo_view)
        app.settle({ photo.drawable != null })
        assertEquals(View.VISIBLE, photo.visibility)
        host.activity.onBackPressed()

        host.awaitScreen<GalleryController>()
        gallery(host).getChildAt(0).findViewById<View>(R.id.U5).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.settle()
        assertEquals(2, gallery(host).adapter!!.itemCount)
        assertEquals(ImportSource.FILE_PICKER, ScanHandler.get(host.activity).getPagesSubject().blockingFirst().single().source)
    }

    private fun aSavedPageIsClassifiedFromItsTextAndTheWarningIsConfirmedBeforeTheUpload() {
        // ML Kit's recogniser: its native part is missing here, so the recognition never finishes.
        val first = scan(scanPicture("invoice.jpg"))
        first.awaitScreen<PreviewFragment>()
        first.tapMenu(R.id.menuDone)
        first.awaitScreen<GalleryController>()
        val mlKit = ScanServices.ocrProvider
        app.settle({ mlKit.hasPendingTask })
        assertTrue(mlKit is MlKitOcrLayer && mlKit.hasPendingTask)
        assertEquals(0, recommendations(first).adapter!!.itemCount)
        assertTrue(submitEnabled(first))
        close()

        // A recogniser that reads the page: the app's classifiers find a page count on it and the warning shows.
        val read = mutableListOf<String>()
        val host = open(scanPicture("invoice.jpg")) {
            ScanServices.ocrProvider = object : OcrLayer {
                override val hasPendingTask = false
                override fun recognize(uri: android.net.Uri) = Single.fromCallable { read += uri.lastPathSegment!!; OcrResult("Rechnung Seite 1 von 2", 1) }
            }
        }
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        app.settle({ recommendations(host).childCount == 1 })
        assertEquals(listOf("original_image.jpg"), read)
        val row = recommendations(host).getChildAt(0)
        assertEquals("Page missing?", row.findViewById<TextView>(R.id.scanlib_recommendation_main).text)
        assertFalse(submitEnabled(host))

        row.findViewById<View>(R.id.scanlib_recommendation_checkarea).performClick()
        app.settle()
        assertTrue(row.findViewById<CheckBox>(R.id.scanlib_recommendation_checkbox).isChecked)
        assertTrue(submitEnabled(host))
        assertEquals("recommendation missing_page true", host.events.last())
        close()

        // Like ML Kit's, a recognition goes on after the scanner is released, as an upload does: the next scan's page
        // is read all the same.
        read.clear()
        val busy = open(scanPicture("invoice.jpg")) {
            ScanServices.ocrProvider = object : OcrLayer {
                override val hasPendingTask get() = read.size == 1
                override fun recognize(uri: android.net.Uri) = Single.create<OcrResult> {
                    read += uri.lastPathSegment!!
                    if (read.size > 1) it.onSuccess(OcrResult("Rechnung Seite 1 von 2", 1))
                }
            }
        }
        busy.awaitScreen<PreviewFragment>()
        busy.tapMenu(R.id.menuDone)
        busy.awaitScreen<GalleryController>()
        app.settle({ read.size == 1 })
        ScanConfig.createScanner(busy.activity).release()
        close()
        val next = open(scanPicture("invoice.jpg"), fresh = false)
        next.awaitScreen<PreviewFragment>()
        next.tapMenu(R.id.menuDone)
        next.awaitScreen<GalleryController>()
        app.settle({ recommendations(next).childCount == 1 })
        assertEquals(2, read.size)
    }

    private fun theScannerHandsThePagesBackAndReleasesThem() {
        val host = scan(scanPdf("one.pdf"))
        host.awaitScreen<GalleryController>()
        gallery(host).getChildAt(1).performClick()
        pick(host, scanPicture("two.jpg"))
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        val scanner = ScanConfig.createScanner(host.activity)
        assertTrue(scanner.isActive())

        var items: List<ScanItem>? = null
        scanner.getResults()!!.subscribe { list -> items = list }
        app.settle({ items != null })
        assertEquals(listOf(ImportSource.SHARE, ImportSource.FILE_PICKER), items!!.map { it.source })
        assertTrue(items!!.all { File(it.uri.path!!).length() > 0 })
        // Without a licence the SDK makes no PDF of them.
        var pdf: Throwable? = null
        scanner.getImageUri()!!.subscribe({}, { pdf = it })
        app.settle({ pdf != null })
        assertTrue(pdf is NullPointerException)

        scanner.release()
        assertFalse(scanner.isActive())
        assertTrue(items!!.none { File(it.uri.path!!).exists() })
        assertFalse(File(host.activity.getExternalFilesDir(null), ScanHandler.snappingPagesDir).exists())
    }

    private fun scan(shared: android.net.Uri? = null) = open(shared)

    /** Closes the scan screens on top. */
    private fun close() {
        app.top.finish()
        app.popFinished()
    }

    /**
     * Opens the scan screens as the app does: from the action sheet, or, for a [shared] file, through
     * ScanFileShareProxyActivity as the system hands over a file shared into the app; Anna's document, past the
     * to-do question and the onboarding. The scanner's process-wide state, which an earlier test in this process
     * filled, is dropped first when [fresh] ([scanner] sets it up as the test needs).
     */
    private fun open(shared: android.net.Uri? = null, fresh: Boolean = true, scanner: () -> Unit = {}): Scan {
        if (fresh) ScanDriver.dropScanner()
        scanner()
        app.scanDevice()
        if (shared == null) {
            app.openScan()
        } else {
            val share = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared)
            Robolectric.buildActivity(ScanFileShareProxyActivity::class.java, share).setup().also { check(it.get().isFinishing) }
            app.startNext()
        }
        app.awaitText("For whom is this document?").tap("Anna Beispiel").tap("Continue")
        app.awaitText("To-do").tap("Document")
        while (!app.settle({ app.shows("Next") || Scan(app).started }).let { Scan(app).started }) app.tap("Next")
        return Scan(app).apply { record() }
    }

    /**
     * The app's ScanActivity on top: its upload controller, the scan library's import controller in it and the
     * screen on top; the scan callbacks are recorded on their way to the upload controller.
     */
    internal class Scan(val app: App) {
        val activity: ScanActivity get() = app.top as ScanActivity
        val events = mutableListOf<String>()
        private val router get() = ScanActivity::class.java.getDeclaredField("mainRouter").apply { isAccessible = true }.get(activity) as Router
        private val upload get() = router.backstack.first().controller() as DocumentUploadController
        val started get() = (app.top as? ScanActivity)?.let { upload.childRouters.firstOrNull()?.getControllerWithTag("gallero_tag") } != null
        val importController get() = upload.childRouters.first().getControllerWithTag("gallero_tag") as ImportController

        /** The screen on top of the scan flow. */
        val screen get() = importController.childRouters.first().backstack.lastOrNull()?.controller()

        /** Shows the screen of this type once the work behind it is done. */
        inline fun <reified T> awaitScreen(): T {
            app.settle({ screen is T })
            app.settle()
            return screen as T
        }

        /** Taps an item of the bottom bar of the screen on top. */
        fun tapMenu(itemId: Int) = screen!!.view!!.findViewById<View>(R.id.bottomBar).findViewWithTag<View>(itemId).performClick()

        fun record() {
            val to: ScanCallback = upload
            importController.setListener(object : ScanCallback by to {
                override fun onStatusChanged(status: ScanSource) { events += "status $status"; to.onStatusChanged(status) }
                override fun onErrorReported(error: ScanError) { events += "error $error"; to.onErrorReported(error) }
                override fun onPageAdded(index: Int) { events += "picker"; to.onPageAdded(index) }
                override fun onPageMoved(startIndex: Int, endIndex: Int) { events += "submit $startIndex $endIndex"; to.onPageMoved(startIndex, endIndex) }
                override fun onImportFinished(id: String, success: Boolean) { events += "recommendation $id $success"; to.onImportFinished(id, success) }
                override fun onDismissed() { events += "dismissed"; to.onDismissed() }
                override fun onPageRemoved(index: Int) { events += "picked"; to.onPageRemoved(index) }
            })
        }
    }
}
