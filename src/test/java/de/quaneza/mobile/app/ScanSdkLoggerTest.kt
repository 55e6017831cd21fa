package de.quaneza.mobile.app

import app.device.logging.LoggerFactory
import de.quaneza.scanlib.imaging.LogAdapter
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The scan screens set the SDK up to log into the scan library's log (LogAdapter). This build is a
 * release build, where that log writes nothing, so what shows the join is the logger the SDK holds.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanSdkLoggerTest {
    @get:Rule val app = App()

    @Test fun theSdkLogsThroughTheScanLibrarysLogger() {
        app.scanDevice()
        app.signIn()
        ScanDriver.openScan(app)
        assertTrue(LoggerFactory.getLogger().toString(), LoggerFactory.getLogger() is LogAdapter)
    }
}
