/*
 * Paints a filled rectangle over the prompt's clip bounds, plus a short vertical separator at the
 * focal's horizontal centre. setColour stores the base alpha, prepare captures the clip bounds,
 * focal bounds and focal padding, update fades the fill by alphaFraction, and draw paints both
 * shapes. The line goes on the side of the focal with more room. It is inset by linePadding at
 * both ends of the focal-padding gap.
 */
package de.quaneza.mobile.widget.prompt

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import androidx.annotation.ColorInt

import uk.co.samuelwall.materialtaptargetprompt.extras.PromptBackground
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions

/**
 * An implementation of [PromptBackground] which provides a background and separator line.
 *
 * @param lineColor   the color of the separator line.
 * @param linePadding the padding of the separator line.
 */
internal class PromptDividerLine(@ColorInt lineColor: Int, private val linePadding: Float) : PromptBackground() {
    private val backgroundPaint = Paint()
    private val linePaint = Paint()
    /**
     * Base alpha of the last colour passed to setColour; it stays 0 until that call.
     */
    private var alpha = 0
    /**
     * Focal padding from the options; it sets how long the separator is.
     */
    private var promptOffset = 0f
    private val outerBounds = RectF()
    private val innerBounds = RectF()
    private val focalBounds = RectF()

    init {
        linePaint.setColor(lineColor)
        // The stroke width is a fixed 2 pixels, so the line does not scale with density.
        linePaint.setStrokeWidth(2f)
        linePaint.isAntiAlias = true
    }

    /**
     * Hit-testing covers the whole clip rectangle, not just the line.
     */
    override fun contains(x: Float, y: Float): Boolean =
            outerBounds.contains(x, y)

    /**
     * Scales the base alpha stored by setColour, so setColour must run first or the background stays fully
     * transparent.
     */
    override fun update(options: PromptOptions<out PromptOptions<*>>, progress: Float, alphaFraction: Float) =
            backgroundPaint.setAlpha((alpha * alphaFraction).toInt())

    /**
     * Must run before draw, because draw reads only the bounds and offset captured here.
     */
    override fun prepare(options: PromptOptions<out PromptOptions<*>>, clipEnabled: Boolean, clipBounds: Rect) {
        outerBounds.set(clipBounds.left.toFloat(), clipBounds.top.toFloat(), clipBounds.right.toFloat(), clipBounds.bottom.toFloat())
        innerBounds.set(
                (clipBounds.left + options.getTextPadding()).toFloat(), clipBounds.top.toFloat(),
                (clipBounds.right - options.getTextPadding()).toFloat(), clipBounds.bottom.toFloat()
        )
        focalBounds.set(options.getPromptFocal().getBounds())
        promptOffset = options.getFocalPadding()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(outerBounds, backgroundPaint)

        val bottomOfFocal = focalBounds.bottom
        val topSpaceHeight = focalBounds.top - outerBounds.top
        val bottomSpaceHeight = outerBounds.bottom - bottomOfFocal
        // True when there is less room above the focal than below, in which case the line starts
        // under the focal and runs downward.
        val aboveSpace = topSpaceHeight < bottomSpaceHeight

        val centerX = focalBounds.centerX()

        val lineStartY: Float =
                if (aboveSpace)
                    bottomOfFocal + linePadding
                else
                    focalBounds.top - linePadding
        // Example: focal bottom 200, linePadding 8 and promptOffset 40 give a start of 208 and an
        // end of 208+40-16=232. That is a 24-pixel line centred in the padding gap.
        val lineEndY: Float =
                if (aboveSpace)
                    lineStartY + promptOffset - 2 * linePadding
                else
                    lineStartY - promptOffset + 2 * linePadding

        canvas.drawLine(centerX.toFloat(), lineStartY, centerX.toFloat(), lineEndY, linePaint)
    }

    /**
     * The colour's own alpha is kept so that update can scale it rather than overwrite it.
     */
    override fun setColour(color: Int) {
        backgroundPaint.setColor(color)
        alpha = Color.alpha(color)
    }
}
