/*
 * Renders two SDK views inside a Robolectric activity. The camera view is attached to a screen,
 * and its registered frame handler must receive frames of NV21 size. It must also stream again
 * after being taken off the window and put back. The polygon editor is given a picture and a
 * polygon and must draw the picture's light centre.
 */
package app.sdk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.PreviewFrameHandler.PreviewFrame
import io.gallero.sdk.ui.EditPolygonImageView
import io.gallero.sdk.ui.camera.GalleroCameraXView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkViewsTest {

    /**
     * A view that has not been laid out has no size, so it is measured and laid out at exactly
     * 320×240 before it draws into a bitmap of that size.
     */
    private fun View.drawn(): Bitmap {
        measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        layout(0, 0, 320, 240)
        return Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
    }

    @Test
    fun theCameraViewStreamsFramesToItsHandlersAndDraws() {
        startSdk()
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen.get()
        val camera = GalleroCameraXView(activity, Robolectric.buildAttributeSet().build())
        camera.lifecycleOwner = activity
        // CopyOnWriteArrayList lets the test read and clear the list while handler calls add to
        // it.
        val frames = CopyOnWriteArrayList<PreviewFrame>()
        val handler = object : PreviewFrameHandler {
            override fun handleFrame(previewFrame: PreviewFrame) = frames.add(previewFrame)
        }
        camera.addFrameHandler(handler)
        assertSame(handler, camera.getFrameHandler(handler.javaClass))
        activity.setContentView(camera)

        // Polls for up to 10 seconds, advancing the main looper 50 ms and sleeping 20 ms each
        // round; frames.first() throws if no frame arrived by then.
        fun awaitFrame(): PreviewFrame {
            val deadline = System.currentTimeMillis() + 10_000
            while (frames.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            return frames.first()
        }
        val frame = awaitFrame()
        // An NV21 frame holds width×height luma bytes plus half that again in chroma; for example,
        // 640×480 gives 460800.
        assertEquals(frame.width * frame.height * 3 / 2, frame.frame.size)
        camera.drawn()
        // Taken off the window and put back, the view streams again.
        activity.setContentView(View(activity))
        // Clearing after the swap makes the next wait depend on frames from the reattached view.
        frames.clear()
        activity.setContentView(camera)
        awaitFrame()
        camera.removeFrameHandler(handler)
        screen.pause().stop().destroy() // the camera stops streaming with the screen
    }

    @Test
    fun thePolygonEditorInflatesAndDrawsThePicture() {
        startSdk()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val editor = EditPolygonImageView(activity, Robolectric.buildAttributeSet().build())
        editor.setImageBitmap(testPicture(320, 240))
        activity.setContentView(editor)
        shadowOf(Looper.getMainLooper()).idle()
        editor.setPolygon(listOf(PointF(0.1f, 0.1f), PointF(0.9f, 0.1f), PointF(0.9f, 0.9f), PointF(0.1f, 0.9f)))
        shadowOf(Looper.getMainLooper()).idle()
        val drawn = Bitmap.createBitmap(editor.width, editor.height, Bitmap.Config.ARGB_8888).also { editor.draw(Canvas(it)) }
        // testPicture(320, 240) is white for x 80–239 and y 60–179, so the picture's centre at
        // (160, 120) is white.
        assertEquals(Color.WHITE, drawn.getPixel(160, 120)) // the light page in the middle of the picture
    }
}
