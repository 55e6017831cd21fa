/*
 * Drives adding a child through the App rule, from sign-in and the profile tab to the server's
 * stored profiles. The form is checked first: a blank name disables confirming, and a full name,
 * sex and birth day enable it. A confirm without a certificate must fail and leave the server's
 * profile count at two. scanCertificate then runs the scan activity by hand from the intent the
 * app started for a result, feeding it a generated JPEG. It hands the scan's result back so the
 * second confirm stores the new profile last.
 */
package de.quaneza.mobile.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import backend.Store
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import java.io.File

/** A child is added from the profile tab, with its birth certificate scanned. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddChildTest {
    @get:Rule
    val app = App()

    /** Picks day [day] of the month the date picker shows, and confirms. */
    private fun pickDay(day: String) {
        val cell = app.withText(day)
        val grid = cell.parent as AdapterView<*>
        // Selects the day through the grid's item click, using the cell's adapter position and the
        // item id at that position.
        grid.performItemClick(cell, grid.getPositionForView(cell), grid.getItemIdAtPosition(grid.getPositionForView(cell)))
        app.settle().tap("OK")
    }

    /** The scan screens the app starts for a certificate: past their introduction, a picture from the device's files, done. */
    private fun scanCertificate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val request = shadowOf(app.activity).nextStartedActivityForResult
        // Takes the same start off the application's queue so a later App.startNext does not build
        // the scan activity a second time.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val scan = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent).setup().get()
        app.settle()
        // Ends either when the import button shows or with App's error once no "Next" is left to
        // tap.
        while (scan.findViewById<View>(R.id.importButton)?.isShown != true) app.tap("Next")
        scan.findViewById<View>(R.id.importButton).performClick()
        // Waits until the scan activity has asked for a picture.
        app.settle({ shadowOf(scan).peekNextStartedActivityForResult() != null })
        val picture = Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "birth.jpg").apply {
            outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) } })
        // Answers that request with RESULT_OK and the URI of the 300 by 400 grey JPEG as its data.
        shadowOf(scan).receiveResult(shadowOf(scan).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
        app.awaitText("Retake")
        // Taps both done controls, found by tag, in this order, letting the looper run after each.
        for (done in listOf(de.quaneza.scanlib.R.id.menuDone, de.quaneza.scanlib.R.id.p0)) {
            scan.window.decorView.findViewWithTag<View>(done).performClick()
            app.settle()
        }
        assertTrue(scan.isFinishing)
        // Hands the scan's result code and intent to the main activity under the original request,
        // as Android would.
        shadowOf(app.activity).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        app.settle()
    }

    @Test
    fun addsAChild() {
        app.signIn().openProfileTab().tap("Add a child").awaitText("Birth certificate")
        // a blank name is refused on screen
        app.type(R.id.addChildName, "Mia").type(R.id.addChildName, " ")
        assertTrue(app.shows("Please enter a valid name."))
        assertFalse(app.find<View>(R.id.addChildConfirm).isEnabled)
        app.tap(R.id.addChildFemale).type(R.id.addChildName, "Mia").type(R.id.addChildSurname, "Beispiel")
        app.tap(R.id.addChildBirth)
        pickDay("1")
        assertTrue(app.find<View>(R.id.addChildConfirm).isEnabled)

        // without a birth certificate the server turns the application down
        app.tap(R.id.addChildConfirm).awaitText("Something went wrong. Please try again.")
        // The refused application adds no profile, so the count stays at two.
        assertEquals(2, app.server.store.profilesJson(Store.DEMO_EMAIL).size)

        app.tap(R.id.addChildBirthCertificate)
        scanCertificate()
        app.tap(R.id.addChildConfirm).awaitText("We have received the details of your newborn child and will get back to you soon.")
        val mia = app.server.store.profilesJson(Store.DEMO_EMAIL).last()
        // The profile's JSON is the assertion message, so a failure shows what was stored.
        assertTrue(mia, mia.contains("\"first_name\":\"Mia\",\"last_name\":\"Beispiel\"") && mia.contains("\"gender\":\"female\""))
    }
}
