package io.gallero.sdk.ui.camera.preview

import android.content.Context
import android.graphics.Point
import android.util.Pair
import android.util.Size
import android.view.Surface
import android.view.View
import android.view.WindowManager
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

/**
 * Stateless helpers that size and center a camera preview inside its container, accounting for
 * display rotation.
 */
object CameraPreviewHelper {
    /**
     * Computes the scale needed to zoom a [TextureView] to fill all available space of the given [container].
     * The pivot for the scaling should be the center of the [TextureView]. You can compute the necessary translation
     * needed to align the pivot at (0|0) of the [container] with [getCenteringOffset].
     *
     * @param container the container view (another view means that the pivot of computing is that other view)
     * @param view the [TextureView]
     * @param bufferSize the buffer (actual image) size of the [view]
     * @return The zoom scale needed
     */
    @JvmStatic
    fun computeFillScale(container: View, view: View, bufferSize: Size): Pair<Float, Float> {

        // A zero size would divide by zero below, so the identity scale (1, 1) is returned until
        // layout has produced real sizes.
        if (container.width == 0 || container.height == 0 || view.width == 0 || view.height == 0 ||
            bufferSize.width == 0 || bufferSize.height == 0) return Pair(1f, 1f)

        val displayRotation = getDisplayRotation(view)
        // When swapped, the buffer's width and height are exchanged so they match the screen's
        // orientation.
        val swap = isBufferSwapped(view.context, displayRotation)

        val bufferWidth = if (swap) bufferSize.height else bufferSize.width
        val bufferHeight = if (swap) bufferSize.width else bufferSize.height

        // Ratio of buffer to view per axis. Multiplying by it undoes the stretch that makes the
        // buffer fill the view's own bounds.
        val wScale = bufferWidth / view.width.toFloat()
        val hScale = bufferHeight / view.height.toFloat()

        // At 90 or 270 degrees the axes are exchanged once more, so that tempWidth runs along the
        // container's width.
        val tempWidth = if (displayRotation == 0 || displayRotation == 180) bufferWidth else bufferHeight
        val tempHeight = if (displayRotation == 0 || displayRotation == 180) bufferHeight else bufferWidth

        // the larger ratio makes the buffer cover the whole container
        val scale = max(
            container.width / tempWidth.toFloat(),
            container.height / tempHeight.toFloat()
        )

        // Example with no swap at rotation 0: buffer 1600x1200, view 800x600, container 1000x600.
        // wScale = hScale = 2, scale = max(0.625, 0.5) = 0.625, result (1.25, 1.25). The 1000x750
        // view covers the container.
        val wScaleFill = wScale * scale
        val hScaleFill = hScale * scale

        return Pair(wScaleFill, hScaleFill)
    }

    /**
     * Computes the scale needed to zoom a [TextureView] to available space of the given [container]. The pivot for
     * the scaling should be the center of the [TextureView]. You can compute the necessary translation needed to
     * align the pivot at (0|0) of the [container] with [getCenteringOffset].
     *
     * @param container the container view (another view means that the pivot of computing is that other view)
     * @param view the [TextureView]
     * @param bufferSize the buffer (actual image) size of the [view]
     * @return The zoom scale needed
     */
    @JvmStatic
    fun computeFitScale(container: View, view: View, bufferSize: Size): Pair<Float, Float> {
        if (container.width == 0 || container.height == 0 || view.width == 0 || view.height == 0 ||
            bufferSize.width == 0 || bufferSize.height == 0) return Pair(1f, 1f)

        val displayRotation = getDisplayRotation(view)
        val swap = isBufferSwapped(view.context, displayRotation)

        val bufferWidth = if (swap) bufferSize.height else bufferSize.width
        val bufferHeight = if (swap) bufferSize.width else bufferSize.height

        val wScale = bufferWidth / view.width.toFloat()
        val hScale = bufferHeight / view.height.toFloat()

        val tempWidth = if (displayRotation == 0 || displayRotation == 180) bufferWidth else bufferHeight
        val tempHeight = if (displayRotation == 0 || displayRotation == 180) bufferHeight else bufferWidth

        // the smaller ratio keeps the whole buffer inside the container
        val scale = min(
            container.width / tempWidth.toFloat(),
            container.height / tempHeight.toFloat()
        )

        // Same example: scale = min(0.625, 0.5) = 0.5, result (1.0, 1.0). The 800x600 view fits
        // inside the 1000x600 container.
        val wScaleFit = wScale * scale
        val hScaleFit = hScale * scale
        return Pair(wScaleFit, hScaleFit)
    }

    /**
     * Compute the necessary offset to center the [view] within the [container]
     */
    @JvmStatic
    fun getCenteringOffset(container: View, view: View): Point {
        // Integer division drops half pixels. A view 1201 wide in a 1000 container gives 100, not
        // 100.5.
        val xMove = (view.width - container.width) / 2
        val yMove = (view.height - container.height) / 2
        // The resulting offset is negative if the view is larger than the container.
        return Point(-xMove, -yMove)
    }

    /**
     * Reads the default display, not the display the view is attached to. Throws for a rotation
     * constant other than the four known ones.
     */
    @JvmStatic
    fun getDisplayRotation(view: View): Int {
        val windowManager = view.context.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager
        val display = windowManager.defaultDisplay

        return rotationConstantToDegrees(display.rotation)
    }

    /**
     * True for rotation 0/180 with width < height, or 90/270 with width >= height. Any other
     * degree value gives false.
     */
    @JvmStatic
    fun isBufferSwapped(context: Context, rotationDegrees: Int): Boolean {
        val windowManager = context.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager
        val display = windowManager.defaultDisplay
        val tmpPoint = Point()
        // getRealSize includes system bars and reports the size for the current rotation.
        display.getRealSize(tmpPoint)
        val naturalWidth = tmpPoint.x
        val naturalHeight = tmpPoint.y

        val landscapeDeviceRotated = rotationDegrees == 0 || rotationDegrees == 180
        val actualLandscape = naturalWidth < naturalHeight

        val portraitDeviceRotated = rotationDegrees == 90 || rotationDegrees == 270
        // A square screen counts here, so at 90 or 270 degrees it is treated as swapped.
        val actualPortrait = naturalWidth >= naturalHeight

        // Swapped when the rotation and the real screen size disagree in orientation.
        return landscapeDeviceRotated && actualLandscape || portraitDeviceRotated && actualPortrait
    }

    /**
     * Any value other than the four Surface rotation constants throws instead of falling back to
     * 0.
     */
    @JvmStatic
    fun rotationConstantToDegrees(rotationConstant: Int): Int {
        return when (rotationConstant) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> throw UnsupportedOperationException(
                "Unsupported surface rotation constant: $rotationConstant"
            )
        }
    }
}
