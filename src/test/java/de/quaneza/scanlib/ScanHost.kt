package de.quaneza.scanlib

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.config.model.DocumentClassifier
import app.constants.GalleroSdk
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import de.quaneza.scanlib.classification.ClassificationAnalyzer
import de.quaneza.scanlib.imaging.ThreadSafeLazy
import de.quaneza.scanlib.provider.ScanServices
import de.quaneza.scanlib.util.widget.bottombar.BottomBar
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.time.Duration

/**
 * Hosts the scan flow as the app's scan activity does: the scanner is set up with no licence key,
 * then the import controller is the root of the activity's router.
 */
class ScanHostActivity : AppCompatActivity() {
    lateinit var router: Router
    val events = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Quaneza_Light)
        super.onCreate(savedInstanceState)
        ScanConfig.initialize(application, "", javaClass.name, false, savedInstanceState)
        ScanConfig.assignResultHandler(FadeChangeHandler())
        ScanConfig.setDialogFactory(::dialog)
        ScanConfig.configure(classifiers, analyzer)
        ScanConfig.setMetadata(object : de.quaneza.data.common.IDocumentMetadata { override val documentName = "Invoice" })
        setContentView(R.layout.scan_activity)
        router = Conductor.attachRouter(this, findViewById(R.id.rootContainer), savedInstanceState)
        if (!router.hasRootController()) {
            val args = Bundle().apply { putParcelableArrayList(ImportController.INITIAL_FILES_KEY, initialFiles) }
            router.setRoot(RouterTransaction.with(ImportController(args).apply { setListener(callback) }))
        }
    }

    @Deprecated("the router gets the back press first, as in the app's scan activity")
    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }

    private fun dialog(): AlertDialog.Builder = AlertDialog.Builder(this)

    private val callback = object : ScanCallback {
        override fun onStatusChanged(status: ScanSource) { events += "status $status" }
        override fun onErrorReported(error: ScanError) { events += "error $error" }
        override fun onPageAdded(index: Int) { events += "picker" }
        override fun onPageMoved(startIndex: Int, endIndex: Int) { events += "submit $startIndex $endIndex" }
        override fun onImportFinished(id: String, success: Boolean) { events += "recommendation $id $success" }
        override fun onDismissed() { events += "dismissed" }
        override fun onPageRemoved(index: Int) { events += "picked" }
    }

    internal val importController get() = router.backstack.first().controller() as ImportController

    /** The screen on top of the scan flow. */
    val screen get() = importController.childRouters.first().backstack.lastOrNull()?.controller()

    /** Shows the screen of this type once the work behind it is done. */
    inline fun <reified T> awaitScreen(): T {
        settle({ screen is T })
        settle()
        return screen as T
    }

    /** Taps an item of the bottom bar of the screen on top. */
    fun tapMenu(itemId: Int) = screen!!.view!!.findViewById<BottomBar>(R.id.bottomBar).findViewWithTag<View>(itemId).performClick()

    companion object {
        var initialFiles = arrayListOf<Uri>()
        lateinit var classifiers: List<DocumentClassifier>
        lateinit var analyzer: ClassificationAnalyzer
    }
}

/**
 * Starts the scan screens for a new test: the scanner keeps process-wide state (the SDK component,
 * the scan handler, the services) that a previous test in this sandbox filled for its own
 * application; it is emptied first. A back camera is registered and the permissions are granted.
 */
fun startScan(
    files: List<Uri> = emptyList(),
    classifiers: List<DocumentClassifier> = emptyList(),
    analyzer: ClassificationAnalyzer = ClassificationAnalyzer.NoOpClassificationAnalyzer()
): ActivityController<ScanHostActivity> {
    GalleroSdk::class.java.getDeclaredField("sdkComponent").apply { isAccessible = true }.set(null, null)
    val handler = ScanHandler::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
    ThreadSafeLazy::class.java.getDeclaredField("value").apply { isAccessible = true }.set(ScanHandler, null)
    ThreadSafeLazy::class.java.getDeclaredField("creator").apply { isAccessible = true }
        .set(ScanHandler, { context: Context -> handler.newInstance(context) })
    for (name in listOf("galleroSDK", "scanManager", "ocrProvider", "classificationProvider", "recommendationRepository")) {
        ScanServices::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    val app: Application = RuntimeEnvironment.getApplication()
    // Robolectric starts no provider of the manifest; ML Kit's keeps its context for the process.
    if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    ScanHostActivity.initialFiles = ArrayList(files)
    ScanHostActivity.classifiers = classifiers
    ScanHostActivity.analyzer = analyzer
    return Robolectric.buildActivity(ScanHostActivity::class.java).setup()
}

/** A picture file to import (300x400 px). */
fun picture(name: String): Uri = file(name) { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }

/** A one-page PDF file to import. */
fun pdf(name: String): Uri = file(name) { it.write("%PDF-1.4\n1 0 obj <</Type /Page>> endobj\ntrailer <<>>\n%%EOF\n".toByteArray()) }

fun file(name: String, write: (java.io.OutputStream) -> Unit): Uri =
    Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { outputStream().use(write) })

/** Lets the main looper and the background work run until the condition holds (or for a moment). */
fun settle(until: (() -> Boolean)? = null, timeoutMs: Long = 5_000) {
    val deadline = System.currentTimeMillis() + if (until == null) 300 else timeoutMs
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    } while (until?.invoke() != true && System.currentTimeMillis() < deadline)
}
