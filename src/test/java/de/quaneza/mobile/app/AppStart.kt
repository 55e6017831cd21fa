package de.quaneza.mobile.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README, "Start the app"): the backend stand-in, then the app in its host as the launcher starts
 * it. Saves what the first screen shows under target/app-start/: first-screen.png (the window) and texts.txt.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val app = App()

    @Test
    fun start() {
        app.launch().settle({ app.texts().isNotEmpty() })
        val out = File("target/app-start").apply { mkdirs() }
        val window = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File(out, "first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "texts.txt").writeText(app.texts().joinToString("\n", postfix = "\n"))
        println("First screen saved to ${out.absolutePath}: " + app.texts())
    }
}
