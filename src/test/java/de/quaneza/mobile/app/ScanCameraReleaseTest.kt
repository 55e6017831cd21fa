/*
 * Opens the scan camera screen and checks that its camera previews. Importing a picture leaves
 * that screen, and the first camera must then be released. Reopening the screen for page 2 must
 * give a different camera object that previews again.
 */
package de.quaneza.mobile.app

import de.quaneza.mobile.app.ScanDriver.camera
import de.quaneza.mobile.app.ScanDriver.menu
import de.quaneza.mobile.app.ScanDriver.pick
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import de.quaneza.scanlib.R as ScanR

/** Without a licence too, the camera screen releases the camera when it is left, so its next opening gets it. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanCameraReleaseTest {
    @get:Rule val app = App()

    @Test fun theCameraIsReleasedWhenTheCameraScreenIsLeftAndOpenedAgainForTheNextPage() {
        app.scanDevice()
        app.signIn()
        ScanDriver.openScan(app)
        val first = camera(app)!!
        assertTrue(shadowOf(first).isPreviewing)

        // Picking a file moves from the camera screen to the page preview, which leaves the camera
        // screen.
        pick(app, scanPicture("page1.jpg"))
        assertTrue(shadowOf(first).isReleased)

        menu(app, ScanR.id.menuDone).awaitText("Add page 2").tap("Add page 2").awaitView(ScanR.id.cameraView)
        val second = camera(app)!!
        // A new Camera object shows that the camera was opened again, not reused after its
        // release.
        assertNotSame(first, second)
        assertTrue(shadowOf(second).isPreviewing)
    }
}
