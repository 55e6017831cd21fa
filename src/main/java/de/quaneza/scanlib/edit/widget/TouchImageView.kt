/*
 * Shows an image fitted and centred in the view, with a user zoom matrix applied on top of that
 * fit. The scale detector scales the zoom around the pinch focus, and single-finger moves shift it
 * while zoomed in. Every change goes through applyZoom, which pulls the zoom back so no edge gap
 * shows, then writes fit followed by zoom into imageMatrix. setFrame reruns applyZoom so the fit
 * follows size changes.
 */
package de.quaneza.scanlib.edit.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows its image fitted to the view; a pinch zooms in (up to 4x) and a drag moves the zoomed
 * image. reset() fits it again.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    /**
     * Holds only the user's zoom and pan, in view coordinates; the fit is rebuilt from the
     * drawable and view size on each applyZoom.
     */
    private val zoom = Matrix()
    /**
     * Product of all applied scale factors, kept within 1 to MAX_ZOOM; at 1 dragging is off.
     */
    private var zoomLevel = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamps the total zoom, not the step: at zoomLevel 3 with scaleFactor 2 the total 6
            // becomes 4, so factor is 4/3 and zoomLevel ends at 4.
            val factor = (zoomLevel * detector.scaleFactor).coerceIn(1f, MAX_ZOOM) / zoomLevel
            zoomLevel *= factor
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            applyZoom()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    /** Back to the fitted image. */
    fun reset() {
        zoom.reset()
        zoomLevel = 1f
        applyZoom()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean = super.setFrame(l, t, r, b).also { applyZoom() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // Panning is skipped during a pinch and when not zoomed in, so the two gestures never move
        // the image together.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress && zoomLevel > 1f) {
            zoom.postTranslate(event.x - lastX, event.y - lastY)
            applyZoom()
        }
        // Updated on every event, including ACTION_DOWN, so the first move's delta starts from the
        // touch-down point.
        lastX = event.x
        lastY = event.y
        return true
    }

    /** The fitted image, then the zoom, kept so the zoomed image still covers the view. */
    private fun applyZoom() {
        val image = drawable ?: return
        if (width == 0 || height == 0) return
        val fit = Matrix().apply {
            setRectToRect(
                RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER
            )
        }
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat()).also { zoom.mapRect(it) }
        // Moves the zoomed view box back to cover the view: with width 100 and the box at 10 to
        // 410, dx is -10.
        val dx = if (bounds.left > 0) -bounds.left else if (bounds.right < width) width - bounds.right else 0f
        val dy = if (bounds.top > 0) -bounds.top else if (bounds.bottom < height) height - bounds.bottom else 0f
        zoom.postTranslate(dx, dy)
        // Fit first, then zoom, so the zoom's focus points and translations apply in view
        // coordinates.
        imageMatrix = fit.apply { postConcat(zoom) }
    }

    private companion object {
        const val MAX_ZOOM = 4f
    }
}
