/*
 * Draws recognized word boxes as filled, rounded rectangles over a camera preview. Callers set
 * frameWidth, frameHeight and frameOrientation to describe the frame the boxes came from, then
 * pass the boxes to setWordBoxes, which triggers a redraw. onDraw turns each box's frame-pixel
 * rect into fractions with normalizeRect, scales those fractions by the view's own size, and sets
 * the paint's opacity from the box's confidence. Zoom is applied by scaling the whole view.
 */
package io.gallero.sdk.generictext.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import app.sdk.core.res.R
import io.gallero.sdk.generictext.GenericTextWordBox
import io.gallero.sdk.ui.PolygonOverlay
import io.gallero.sdk.ui.camera.PreviewModeConfigurable

class WordboxPreviewView : View, PolygonOverlay, PreviewModeConfigurable {

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint()
    }

    /**
     * Shared result buffer for normalizeRect: each call overwrites it, so the returned RectF is
     * only valid until the next call.
     */
    private val normalizedRect = RectF()

    // Converts a rect in frame pixels into relative coordinates; frame axes are swapped for 90/270 orientations
    private fun normalizeRect(resultRect: Rect, width: Int, height: Int, orientation: Int): RectF {
        // For orientation 0 or 180, x is divided by width. Otherwise the divisors swap: a 1280x720
        // frame at 90 divides x by 720, so a left edge of 360 becomes 0.5.
        val viewWidth = if (ROTATED_ORIENTATIONS.contains(orientation)) width else height
        val viewHeight = if (ROTATED_ORIENTATIONS.contains(orientation)) height else width
        normalizedRect.apply {
            left = resultRect.left / viewWidth.toFloat()
            top = resultRect.top / viewHeight.toFloat()
            right = resultRect.right / viewWidth.toFloat()
            bottom = resultRect.bottom / viewHeight.toFloat()
        }
        return normalizedRect
    }

    private var wordBoxes: List<GenericTextWordBox> = emptyList()
    /**
     * These are read at draw time, not when boxes are set, so they must describe the same frame as
     * the current wordBoxes.
     */
    var frameWidth: Int = 0
    var frameHeight: Int = 0
    var frameOrientation: Int = 0

    private var cornerRadius: Float = 0f

    private var paint: Paint = TextPaint()

    private val scratchRect = RectF()

    private fun initPaint() {
        cornerRadius = resources.getDimension(R.dimen.wordbox_corner_radius)

        paint.color = Color.CYAN
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.isAntiAlias = true
    }

    fun setWordBoxes(list: List<GenericTextWordBox>) {
        wordBoxes = list
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            wordBoxes.forEach { wordBox ->
                val rect = normalizeRect(wordBox.boundingRect, frameWidth, frameHeight, frameOrientation)
                // This alpha replaces whatever alpha the color from initPaint or setColor carried,
                // so only the RGB part of that color is kept.
                paint.alpha = alphaForConfidence(wordBox.confidenceValue)
                scratchRect.apply {
                    // Fractions are multiplied by the view's current size, so boxes stretch with
                    // the view rather than keeping the frame's aspect ratio.
                    left = rect.left * width
                    top = rect.top * height
                    right = rect.right * width
                    bottom = rect.bottom * height
                }
                canvas.drawRoundRect(scratchRect, cornerRadius, cornerRadius, paint)
            }
        }
    }

    /**
     * Replaces the cyan set in initPaint. Its alpha is overridden per box in onDraw.
     */
    fun setColor(strokeColor: Int) {
        paint.color = strokeColor
        invalidate()
    }

    override fun setUiZoomLevel(zoomLevel: Float) {
        // Scales the whole view around its pivot. Box coordinates are not recomputed.
        scaleX = zoomLevel
        scaleY = zoomLevel
    }

    /**
     * Opacity grows with the square of confidence: 100 gives 100*100/10000*50 = 50, and 50 gives
     * 12.5, truncated to 12.
     */
    private fun alphaForConfidence(confidence: Double): Int =
        (confidence * confidence / CONFIDENCE_MAX * ALPHA_SCALE).toInt()

    companion object {
        private val CONFIDENCE_MAX = 10_000
        private val ALPHA_SCALE = 50
        // Orientations in which frame width maps to the x axis directly.
        private val ROTATED_ORIENTATIONS = listOf(0, 180)
    }

}
