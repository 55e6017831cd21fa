package de.quaneza.mobile.app

import android.Manifest
import android.hardware.Camera
import android.view.View
import de.quaneza.mobile.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 4: an upload from the action sheet: scanned pages or picked files become a document on the server. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the scan screens decode and draw the pages as on a device
class DocumentUploadTest {
    @get:Rule val app = App()

    @Test
    fun upload() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        app.signIn()
        app.tab(2).awaitText("Upload a document").tap("Upload a document").newIntent()
        println("TEXTS: " + app.texts())
        app.startNext()
        println("TEXTS2: " + app.texts() + " top=" + app.top)
        app.tap("Anna Beispiel").tap("Continue")
        app.awaitText("To-do")
        println("TEXTS3: " + app.texts() + " top=" + app.top)
        app.tap("Document")
        app.settle(timeoutMs = 2000)
        println("TEXTS4: " + app.texts() + " top=" + app.top)
        app.tap("Next").tap("Next").tap("Next").settle(timeoutMs = 2000)
        println("TEXTS5: " + app.texts() + " top=" + app.top)
        app.tap(de.quaneza.scanlib.R.id.importButton)
        pick(cacheFile("first.jpg", jpeg()))
        app.awaitText("Rotate").tap("Done").settle(timeoutMs = 2000)
        println("TEXTS6: " + app.texts() + " top=" + app.top)
        addPage(cacheFile("second.jpg", jpeg(800, 600)))
        app.awaitText("Rotate").tap("Done").settle(timeoutMs = 2000)
        addPage(cacheFile("third.pdf", pdfBytes()))
        app.settle(timeoutMs = 2000)
        println("TEXTS7: " + app.texts() + " top=" + app.top)
        app.find<View>(de.quaneza.scanlib.R.id.bottomBar).findViewWithTag<View>(de.quaneza.scanlib.R.id.p0).performClick()
        app.settle(timeoutMs = 2000)
        println("TEXTS8: " + app.texts() + " top=" + app.top)
    }

    private fun pick(file: android.net.Uri) {
        val picker = shadowOf(app.top).nextStartedActivityForResult
        shadowOf(app.top).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(file))
        app.settle()
    }

    private fun addPage(file: android.net.Uri) {
        val gallery = app.find<androidx.recyclerview.widget.RecyclerView>(de.quaneza.scanlib.R.id.v5)
        gallery.getChildAt(gallery.childCount - 1).performClick()
        app.settle()
        pick(file)
    }
}
