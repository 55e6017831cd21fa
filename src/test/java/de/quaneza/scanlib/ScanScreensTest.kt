package de.quaneza.scanlib

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.PointF
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.camera.contour.ContourDetectorFrameHandler
import app.camera.contour.ContourDetectorFrameHandler.DetectedFrame
import app.config.model.DocumentClassifier
import app.config.model.DocumentProcessingResult
import app.config.model.OcrResult
import app.constants.LicenseException
import app.device.PolygonUtils
import com.github.barteksc.pdfviewer.PDFView
import com.github.chrisbanes.photoview.PhotoView
import de.quaneza.data.common.Recommendation
import de.quaneza.scanlib.camera.CameraFragment
import de.quaneza.scanlib.camera.SnapProcessGuide
import de.quaneza.scanlib.classification.ClassificationAnalyzer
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode and draw as on a device
class ScanScreensTest {

    private val square = listOf(PointF(0.2f, 0.2f), PointF(0.8f, 0.2f), PointF(0.8f, 0.8f), PointF(0.2f, 0.8f))

    private fun gallery(host: ScanHostActivity) = host.screen!!.view!!.findViewById<RecyclerView>(R.id.v5)

    private fun recommendations(host: ScanHostActivity) = host.screen!!.view!!.findViewById<RecyclerView>(R.id.R5)

    private fun submitEnabled(host: ScanHostActivity) = host.screen!!.view!!.findViewWithTag<View>(R.id.p0).isEnabled

    /** Imports a file through the camera screen's import button and the device's file picker. */
    private fun pick(host: ScanHostActivity, uri: android.net.Uri): org.robolectric.shadows.ShadowActivity.IntentForResult {
        host.awaitScreen<CameraFragment>().view!!.findViewById<View>(R.id.importButton).performClick()
        settle({ shadowOf(host).peekNextStartedActivityForResult() != null })
        val picker = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        return picker
    }

    @Test
    fun theCameraScreenStreamsFramesToTheEdgeDetectionAndTakesNoPictureWithoutALicence() {
        val host = startScan().get()
        val view = host.awaitScreen<CameraFragment>().view!!
        assertEquals(listOf("status CAMERA"), host.events)
        // The screen attached the edge detection (with the auto-snap and both overlays) to the stand-in camera.
        val edges = view.findViewById<GalleroCameraView>(R.id.cameraView).getFrameHandler(ContourDetectorFrameHandler::class.java)!!
        val results = CopyOnWriteArrayList<Result2<DetectedFrame, LicenseException>>()
        edges.addHandler(object : ContourDetectorFrameHandler.FrameHandler {
            override fun onResult(result: Result2<DetectedFrame, LicenseException>) = results.add(result) && false
        })
        settle({ results.size > 1 })
        assertTrue(results.all { it is Result2.Failure && it.error is LicenseException })

        // A detection as the detector reports it moves the hint.
        val guide = view.findViewById<SnapProcessGuide>(R.id.snapProcessGuide)
        assertEquals(host.getString(R.string.scan_hint_default), guide.text)
        edges.dispatchResult(Result2.Success(DetectedFrame(DetectionResult.OK_BUT_TOO_SMALL, square, 90, 640, 480)))
        settle()
        assertEquals(host.getString(R.string.scan_hint_too_small), guide.text)
        assertEquals(DetectionResult.OK_BUT_TOO_SMALL, guide.latestResult)

        // The shutter shows the progress, but the camera refuses to shoot.
        view.findViewById<View>(R.id.shutterButton).performClick()
        settle()
        assertEquals(View.VISIBLE, host.importController.view!!.findViewById<View>(R.id.progressScrim).visibility)
        assertNull(ScanHandler.get(host).getInMemoryPage())
    }

    @Test
    fun aPickedPictureBecomesAnInMemoryPageAndBadFilesAreReported() {
        val host = startScan().get()
        val picker = pick(host, picture("picked.jpg"))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals(listOf("application/pdf", "image/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val preview = host.awaitScreen<PreviewFragment>().view!!
        assertEquals(listOf("status CAMERA", "picker", "picked", "status PICK_PREVIEW"), host.events)
        val page = ScanHandler.get(host).getInMemoryPage()!!
        assertEquals(ImportSource.FILE_PICKER, page.source)
        assertTrue(File(page.originalUri.path!!).length() > 0 && File(page.previewUri.path!!).length() > 0)
        assertNotNull(preview.findViewById<TouchImageView>(R.id.imagePreview).drawable)
        assertEquals("Invoice", preview.findViewById<TextView>(R.id.topBarTitle).text)

        // A file that is gone, and an empty one.
        host.events.clear()
        for (uri in listOf(picture("gone.jpg").also { File(it.path!!).delete() }, file("empty.jpg") {})) {
            host.importController.onActivityResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(uri))
            settle()
        }
        assertEquals(listOf("picked", "error IMPORT_FILE_NOT_FOUND", "picked", "error IMPORT_GENERAL"), host.events)
    }

    @Test
    fun aPageIsCroppedWithThePolygonEditorAndRotatedBeforeItIsSaved() {
        val host = startScan(listOf(picture("shared.jpg"))).get()
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuCrop)
        val editor = host.awaitScreen<CropFragment>().view!!.findViewById<EditPolygonImageView>(R.id.imagePreview)
        assertEquals("status CROP", host.events.last())
        // The page had no polygon from the detector, so the editor starts from the corners of the page.
        assertEquals(listOf(PointF(0f, 0f), PointF(1f, 0f), PointF(1f, 1f), PointF(0f, 1f)), editor.polygon)
        editor.setPolygon(square)
        settle()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<PreviewFragment>()
        val page = ScanHandler.get(host).getInMemoryPage()!!
        assertEquals(square, page.polygon)

        host.tapMenu(R.id.menuRotate)
        settle()
        assertEquals(90f, page.rotation)
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        val saved = ScanHandler.get(host).getPagesSubject().blockingFirst().single()
        assertEquals(PolygonUtils.rotatePolygon(square, 90f), saved.page.polygon)
        assertEquals(ImportSource.SHARE, saved.source)
        assertNull(ScanHandler.get(host).getInMemoryPage())
    }

    @Test
    fun theGalleryShowsThePagesOpensTheirPreviewsAndDeletesAPage() {
        // A shared PDF is a page at once; a picture picked after it joins once it is saved.
        val host = startScan(listOf(pdf("shared.pdf"))).get()
        host.awaitScreen<GalleryController>()
        assertEquals("status GALLERY", host.events.last())
        gallery(host).getChildAt(1).performClick() // the cell that adds a page
        pick(host, picture("picked.jpg"))
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        assertEquals(3, gallery(host).adapter!!.itemCount)
        assertEquals(host.getString(R.string.v, 3), host.screen!!.view!!.findViewById<TextView>(R.id.bottomBarItemTitle).text)

        gallery(host).getChildAt(0).performClick()
        val pdfPreview = host.awaitScreen<GalleryPreviewFragment>().view!!
        assertEquals("status GALLERY_PREVIEW", host.events.last())
        assertEquals(View.VISIBLE, pdfPreview.findViewById<PDFView>(R.id.pdf_view).visibility)
        assertEquals(View.GONE, pdfPreview.findViewById<View>(R.id.progress_indicator).visibility)
        host.onBackPressed()
        host.awaitScreen<GalleryController>()
        gallery(host).getChildAt(1).performClick()
        val photo = host.awaitScreen<GalleryPreviewFragment>().view!!.findViewById<PhotoView>(R.id.photo_view)
        settle({ photo.drawable != null })
        assertEquals(View.VISIBLE, photo.visibility)
        host.onBackPressed()

        host.awaitScreen<GalleryController>()
        gallery(host).getChildAt(0).findViewById<View>(R.id.U5).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(2, gallery(host).adapter!!.itemCount)
        assertEquals(ImportSource.FILE_PICKER, ScanHandler.get(host).getPagesSubject().blockingFirst().single().source)
    }

    private val labels = listOf(object : DocumentClassifier {
        override fun classify(ocrResult: OcrResult) = DocumentProcessingResult(if ("laboratory" in ocrResult.detectedText) "lab" else null)
    })

    private val warnings = object : ClassificationAnalyzer {
        override fun classify(listOfResults: Map<android.net.Uri, List<DocumentProcessingResult>>) =
            listOfResults.values.flatten().mapNotNull { it.label }.distinct().map { Recommendation(it, false, "Laboratory result", "Send it to your doctor") }
    }

    @Test
    fun aSavedPageIsClassifiedFromItsTextAndTheWarningIsConfirmedBeforeTheUpload() {
        // ML Kit's recogniser: its native part is missing here, so the recognition never finishes.
        val first = startScan(listOf(picture("lab.jpg")), labels, warnings)
        first.get().awaitScreen<PreviewFragment>()
        first.get().tapMenu(R.id.menuDone)
        first.get().awaitScreen<GalleryController>()
        val mlKit = ScanServices.ocrProvider
        settle({ mlKit.hasPendingTask })
        assertTrue(mlKit is MlKitOcrLayer && mlKit.hasPendingTask)
        assertEquals(0, recommendations(first.get()).adapter!!.itemCount)
        assertTrue(submitEnabled(first.get()))
        first.pause().stop().destroy()

        // A recogniser that reads the page: the page's text is classified and the warning shows.
        val host = startScan(listOf(picture("lab.jpg")), labels, warnings).get()
        val read = mutableListOf<String>()
        ScanServices.ocrProvider = object : OcrLayer {
            override val hasPendingTask = false
            override fun recognize(uri: android.net.Uri) = Single.fromCallable { read += uri.lastPathSegment!!; OcrResult("laboratory values", 1) }
        }
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        settle({ recommendations(host).childCount == 1 })
        assertEquals(listOf("original_image.jpg"), read)
        val row = recommendations(host).getChildAt(0)
        assertEquals("Laboratory result", row.findViewById<TextView>(R.id.scanlib_recommendation_main).text)
        assertFalse(submitEnabled(host))

        row.findViewById<View>(R.id.scanlib_recommendation_checkarea).performClick()
        settle()
        assertTrue(row.findViewById<CheckBox>(R.id.scanlib_recommendation_checkbox).isChecked)
        assertTrue(submitEnabled(host))
        assertEquals("recommendation lab true", host.events.last())
    }

    @Test
    fun theScannerHandsThePagesBackAndReleasesThem() {
        val host = startScan(listOf(pdf("one.pdf"))).get()
        host.awaitScreen<GalleryController>()
        gallery(host).getChildAt(1).performClick()
        pick(host, picture("two.jpg"))
        host.awaitScreen<PreviewFragment>()
        host.tapMenu(R.id.menuDone)
        host.awaitScreen<GalleryController>()
        val scanner = ScanConfig.createScanner(host)
        assertTrue(scanner.isActive())

        var items: List<ScanItem>? = null
        scanner.getResults()!!.subscribe { list -> items = list }
        settle({ items != null })
        assertEquals(listOf(ImportSource.SHARE, ImportSource.FILE_PICKER), items!!.map { it.source })
        assertTrue(items!!.all { File(it.uri.path!!).length() > 0 })
        // Without a licence the SDK makes no PDF of them.
        var pdf: Throwable? = null
        scanner.getImageUri()!!.subscribe({}, { pdf = it })
        settle({ pdf != null })
        assertTrue(pdf is NullPointerException)

        scanner.release()
        assertFalse(scanner.isActive())
        assertTrue(items!!.none { File(it.uri.path!!).exists() })
        assertFalse(File(host.getExternalFilesDir(null), ScanHandler.snappingPagesDir).exists())
    }
}
