/*
 * Cuts the on-screen area of a target view out of anything drawn afterwards on the canvas, as a
 * rounded rectangle whose corners shrink as the view scrolls past an edge. Each draw reads the
 * visible rect and the view's full window position. computeBottomRadii and then computeTopRadii
 * fill cornerRadii and may narrow roundedRect. The path is then rebuilt and applied as a
 * DIFFERENCE clip. The path, the rects and the radii array are fields reused across draws. If the
 * view is not visible, nothing is clipped.
 */
package de.quaneza.mobile.widget

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.view.View
import de.quaneza.mobile.R

/**
 * An implementation for [SpotlightBackground.SpotlightProvider] which clips the given view from background.
 * In case provided view isn't visible, no spot will be drawn.
 */
class ViewClipBackground(
    private val target: View,
    private val roundBottomLeftCorner: Boolean = true,
    private val roundBottomRightCorner: Boolean = true
): SpotlightBackground.SpotlightProvider {
    private companion object {
        // Indices into the radii array passed to Path.addRoundRect
        const val TOP_LEFT_X = 0
        const val TOP_LEFT_Y = 1
        const val TOP_RIGHT_X = 2
        const val TOP_RIGHT_Y = 3
        const val BOTTOM_RIGHT_X = 4
        const val BOTTOM_RIGHT_Y = 5
        const val BOTTOM_LEFT_X = 6
        const val BOTTOM_LEFT_Y = 7
    }

    private val clipPath = Path()
    private val visibleRect = Rect()
    private val roundedRect = RectF()

    /**
     * Loaded in pixels in init and used as the full radius when an edge is entirely on screen.
     */
    private val cornerRadius: Float
    private val cornerRadii: FloatArray

    override val targetView: View
        get() = target

    /* Compute radius to round the bottom of the widget.
     * This is then split into X and Y by origin */
    private fun computeBottomRadii(bottomY: Int) {
        val visibleTop = visibleRect.top
        val visibleBottom = visibleRect.bottom

        // Pair<LowerY, HigherY>
        val result = when {
            // Once the bottom is cut off by at least a full radius, the visible bottom corners are
            // square.
            visibleBottom < bottomY && bottomY - visibleBottom >= cornerRadius -> {
                Pair(0f, 0f)
            }
            visibleBottom == bottomY && bottomY - visibleTop >= cornerRadius -> {
                Pair(cornerRadius, cornerRadius)
            }
            // When the visible strip is shorter than the radius, the rect is narrowed and the
            // corners are stretched sideways. With radius 16 and height 8, the ratio is 0.5 and
            // the increment is 8. Each side moves in by 4, and the radii become 24 wide and 8
            // tall.
            visibleBottom - visibleTop < cornerRadius -> {
                val relativeRatio = (visibleBottom - visibleTop).toFloat() / cornerRadius

                val increment = (1 - relativeRatio) * cornerRadius
                roundedRect.inset(increment / 2, 0f)

                Pair(cornerRadius + increment, cornerRadius * relativeRatio)
            }
            visibleBottom < bottomY -> {
                // Int divided by Float gives a fractional ratio. With radius 16 and the bottom cut
                // by 10, the ratio is 0.625 and both radii become 6. They shrink linearly to 0 at
                // a full radius.
                val relativeRatio = (bottomY - visibleBottom) / cornerRadius

                Pair(
                    cornerRadius - (cornerRadius * relativeRatio),
                    cornerRadius * (1 - relativeRatio)
                )
            }
            else -> {
                Pair(cornerRadius, cornerRadius)
            }
        }

        setBottomRadii(result.first, result.second)
    }

    private fun computeTopRadii(topY: Int) {
        val visibleTop = visibleRect.top
        val visibleBottom = visibleRect.bottom

        val result = when {
            topY < visibleTop && visibleTop - topY >= cornerRadius -> {
                Pair(0f, 0f)
            }
            visibleTop == topY && visibleTop - topY >= cornerRadius -> {
                Pair(cornerRadius, cornerRadius)
            }
            // Mirrors the bottom case: a top cut by less than a radius shrinks the top radii
            // linearly.
            visibleTop - topY < cornerRadius && visibleBottom - visibleTop >= cornerRadius -> {
                val relativeRatio = (visibleTop - topY).toFloat() / cornerRadius

                Pair(cornerRadius - (cornerRadius * relativeRatio), cornerRadius * (1 - relativeRatio))
            }
            visibleBottom - visibleTop < cornerRadius -> {
                val relativeRatio = (visibleBottom - visibleTop).toFloat() / cornerRadius

                val increment = (1 - relativeRatio) * cornerRadius
                roundedRect.inset(increment / 2, 0f)

                Pair(cornerRadius + increment, cornerRadius * relativeRatio)
            }
            else -> {
                Pair(cornerRadius, cornerRadius)
            }
        }

        val (lowerY, higherY) = result

        // The top corners are always rounded. Only the bottom corners honour the roundBottom
        // flags, through setBottomRadii.
        cornerRadii[TOP_LEFT_X] = lowerY
        cornerRadii[TOP_LEFT_Y] = higherY
        cornerRadii[TOP_RIGHT_X] = lowerY
        cornerRadii[TOP_RIGHT_Y] = higherY
    }

    private fun setBottomRadii(lowerY: Float, higherY: Float) {
        cornerRadii[BOTTOM_RIGHT_X] = if (roundBottomRightCorner) lowerY else 0f
        cornerRadii[BOTTOM_RIGHT_Y] = if (roundBottomRightCorner) higherY else 0f
        cornerRadii[BOTTOM_LEFT_X] = if (roundBottomLeftCorner) lowerY else 0f
        cornerRadii[BOTTOM_LEFT_Y] = if (roundBottomLeftCorner) higherY else 0f
    }

    /**
     * @suppress
     */
    override fun draw(canvas: Canvas) {
        // getGlobalVisibleRect returns false when no part of the view is visible. Returning early
        // leaves the canvas unclipped.
        val isVisible = targetView.getGlobalVisibleRect(visibleRect) && targetView.isAttachedToWindow
        if (!isVisible) {
            return
        }

        // Reset on every draw because the radius functions may inset roundedRect.
        roundedRect.set(visibleRect)

        // The unclipped window position gives the view's full top and bottom, which are compared
        // with visibleRect to see how much is cut off at each edge.
        val location = IntArray(2)
        targetView.getLocationInWindow(location)
        val topY = location[1]
        val bottomY = topY + targetView.height

        computeBottomRadii(bottomY)
        computeTopRadii(topY)

        clipPath.reset()
        clipPath.addRoundRect(roundedRect, cornerRadii, Path.Direction.CW)

        // DIFFERENCE removes the path from the clip, so later drawing on this canvas leaves a hole
        // over the target.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE)
    }

    init {
        cornerRadius = targetView.context.resources.getDimension(R.dimen.chat_message_radius)
        // Eight values, one x and one y radius per corner, in the order top-left, top-right,
        // bottom-right, bottom-left that Path.addRoundRect expects.
        cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    }
}
