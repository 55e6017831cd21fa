package de.quaneza.mobile.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.main.DeeplinkActivity
import de.quaneza.mobile.main.documents.upload.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import java.io.File
import de.quaneza.scanlib.R as ScanR

/**
 * The to-dos of an expat customer (the chi-expat tariff shows the timeline's to-do entry and its
 * hint), the list from the server, a to-do's detail (an unknown kind asks for an update instead), and the visa to-do done by a scan uploaded for it: the server
 * marks it completed and the list shows it done.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the scan screens decode and draw the page
class TodoTest {
    @get:Rule
    val app = App()

    private fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun hints() = app.windows().flatMap { all(it) }.filterIsInstance<MaterialTapTargetPrompt.PromptView>().filter { it.isShown }
        .map { it.promptOptions.primaryText.toString() }

    @Test
    fun todos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        app.server.store.addTariff("p-anna", "chi-expat", "Expat")
        app.signIn().awaitView(R.id.todo_container).settle(timeoutMs = 1500)
        assertEquals(listOf("Your open to-dos are listed here."), hints())

        app.tap(R.id.todo_container).startNext().awaitView(R.id.todosList)
        assertTrue(app.top is DeeplinkActivity)
        val rows = app.rowTexts(R.id.todosList)
        assertEquals(listOf("Invoice missing", "Visa expires"), rows.take(2))
        assertTrue(rows[2], rows[2].startsWith("Please upload your visa by "))

        // a to-do of a type this app doesn't know (the invoice upload) asks for an app update instead of opening
        app.tap("Invoice missing").awaitText("Update required").tap("Cancel")
        assertTrue(!app.shows("Update required") && app.findOrNull<View>(R.id.todo_action_button) == null)

        app.tap("Visa expires").awaitText("Please send us your renewed visa.")
        app.tap(R.id.todo_action_button).startNextForResult()
        assertTrue(app.top is ScanActivity)
        while (app.findOrNull<View>(ScanR.id.cameraView) == null) app.tap("Next")
        app.tap(ScanR.id.importButton)
        val scan = shadowOf(app.top)
        app.settle({ scan.peekNextStartedActivityForResult() != null })
        scan.receiveResult(scan.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture()))
        app.awaitText("Rotate").tap("Done").awaitText("Add page 2").tap("Done").returnNextResult()

        app.awaitText("Visa uploaded").settle({ app.server.store.toDoState("Visa expires") == "completed" })
        assertEquals("customer_action_required", app.server.store.toDoState("Invoice missing"))
        app.tap("OK").settle({ app.rowTexts(R.id.todosList).any { it.startsWith("Done, visa valid until") } })
    }

    private fun picture(): Uri = Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "visa.jpg").apply {
        outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    })
}
