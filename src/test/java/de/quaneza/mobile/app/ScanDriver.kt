package de.quaneza.mobile.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.view.View
import app.config.model.OcrResult
import app.constants.GalleroSdk
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import de.quaneza.scanlib.ScanHandler
import de.quaneza.scanlib.imaging.ThreadSafeLazy
import de.quaneza.scanlib.classification.OcrLayer
import de.quaneza.scanlib.provider.ScanServices
import io.gallero.sdk.camera.GalleroCameraView
import io.reactivex.Single
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import de.quaneza.scanlib.R as ScanR

/** The scan screens (ScanActivity) as a user drives them, on a device with a back camera. */
object ScanDriver {
    /**
     * ML Kit's recogniser can't run here (its native part is missing): the pages are read as [texts] say, in the order
     * they are saved. Set before the scanner's first use, as the scan library allows.
     */
    fun reader(vararg texts: String) {
        val pages = ArrayDeque(texts.toList())
        ScanServices.ocrProvider = object : OcrLayer {
            override val hasPendingTask = false
            override fun recognize(uri: Uri) = Single.fromCallable { OcrResult(pages.removeFirst(), 1) }
        }
    }

    /** The action sheet's upload entry: a scan for Anna's document, through the scan onboarding to the camera screen. */
    fun openScan(app: App) {
        app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(2).view.performClick()
        app.awaitText("Upload a document").tap("Upload a document").startNext()
        app.settle({ shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }).startNext()
        app.awaitText("Anna Beispiel").tap("Anna Beispiel").tap("Continue")
        app.awaitText("Document").tap("Document")
        app.settle({ app.findOrNull<View>(ScanR.id.cameraView) != null || app.shows("Next") })
        while (app.findOrNull<View>(ScanR.id.cameraView) == null) app.tap("Next")
    }

    /** Imports [uri] through the camera screen's import button and the device's file picker, to the page's preview. */
    fun pick(app: App, uri: Uri) {
        app.tap(ScanR.id.importButton)
        val scan = shadowOf(app.top)
        app.settle({ scan.peekNextStartedActivityForResult() != null })
        scan.receiveResult(scan.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.awaitView(ScanR.id.imagePreview)
    }

    /** Taps the item [id] of the bottom bar on screen. */
    fun menu(app: App, id: Int) = app.apply { app.top.window.decorView.findViewWithTag<View>(id).performClick(); settle() }

    /** The camera that the camera screen holds, or null. */
    fun camera(app: App): Camera? = app.find<GalleroCameraView>(ScanR.id.cameraView).getChildAt(0).let { view ->
        com.commonsware.cwac.camera.CameraView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(view) as Camera?
    }

    /** The scanner's process-wide state (SDK component, page handler, services), which a new process starts without. */
    fun dropScanner() {
        GalleroSdk::class.java.getDeclaredField("sdkComponent").apply { isAccessible = true }.set(null, null)
        val handler = ScanHandler::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        ThreadSafeLazy::class.java.getDeclaredField("value").apply { isAccessible = true }.set(ScanHandler, null)
        ThreadSafeLazy::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(ScanHandler, { context: Context -> handler.newInstance(context) })
        for (name in listOf("galleroSDK", "scanManager", "ocrProvider", "classificationProvider", "recommendationRepository")) {
            ScanServices::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
