package app.sdk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import app.constants.GalleroSdk
import app.constants.SdkInitializer
import org.robolectric.RuntimeEnvironment

/**
 * Starts the SDK the way the app does, for this test's application: the SDK keeps its component
 * in a static field, which a previous test in the same sandbox has filled for its own application.
 */
fun startSdk(configure: SdkInitializer.() -> SdkInitializer = { this }): GalleroSdk {
    val app: Application = RuntimeEnvironment.getApplication()
    GalleroSdk::class.java.getDeclaredField("sdkComponent").apply { isAccessible = true }.set(null, null)
    SdkInitializer().configure().initialize(app)
    return GalleroSdk(app)
}

/** A small picture: a light page on a dark background. */
fun testPicture(width: Int = 40, height: Int = 30): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.DKGRAY)
        for (x in width / 4 until width * 3 / 4) for (y in height / 4 until height * 3 / 4) setPixel(x, y, Color.WHITE)
    }
