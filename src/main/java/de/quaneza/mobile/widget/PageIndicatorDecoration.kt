/*
 * Draws page-indicator dots under a horizontally scrolling RecyclerView. It reserves a bottom band
 * under each item and paints the dots over that band. onDrawOver turns the scroll offset into a
 * fractional item position. updateScrollState then picks the window of full-size dots and decides
 * whether to animate. The draw helpers place every dot relative to getStartX. Up to six items,
 * each item gets its own dot. Above six, a window of three dots slides along and, at rest, up to
 * two smaller dots sit on each side. itemCount, scrollPosition, visibleCount and centerY are
 * written during each draw pass and read by the helpers in that same pass.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.animation.InterpolatedRange
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * When showSingle is false, nothing is drawn unless the adapter has at least two items.
 */
class PageIndicatorDecoration(context: Context, private val showSingle: Boolean = true) : RecyclerView.ItemDecoration() {
    @ColorInt private val activeColor: Int
    @ColorInt private val inactiveColor: Int
    private val indicatorHeight: Float
    private val mainDiameter: Float
    private val mainRadius: Float
    private val mediumRadius: Float
    private val smallRadius: Float
    private val itemPadding: Float
    /**
     * Used only by getStartX to size the row. It is read from the same dimension as itemPadding.
     */
    private val itemSpacing: Float
    /**
     * Center-to-center distance between neighbouring dots.
     */
    private val itemSpan: Float

    private val activePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inactivePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Adapter item count, refreshed at the start of each onDrawOver.
     */
    private var itemCount: Int = 0

    /**
     * Number of full-size dots in the window. This is every item when there are at most
     * DOT_COUNT_THRESHOLD items, otherwise VISIBLE_DOT_COUNT.
     */
    private var visibleCount: Int = VISIBLE_DOT_COUNT

    private var centerY: Float = 0F
    /**
     * Item index where the visible window starts, or 0 when all dots fit. It can hold a fraction
     * when it is set straight from scrollPercentage.
     */
    private var scrollPosition: Float = 0F

    /**
     * Each range pairs a dot tier's radius with the next smaller tier, down to 0. alphaAnimator
     * pairs 0 with MAX_ALPHA. The draw helpers evaluate these ranges at the scroll fraction.
     */
    private val mainScaleAnimator: InterpolatedRange
    private val mediumScaleAnimator: InterpolatedRange
    private val smallScaleAnimator: InterpolatedRange
    private val alphaAnimator: InterpolatedRange

    init {
        activeColor = ContextCompat.getColor(context, R.color.health_prompt_indicator_active)
        inactiveColor = ContextCompat.getColor(context, R.color.health_prompt_indicator_inactive)
        indicatorHeight = context.resources.getDimension(R.dimen.indicator_height)
        mainDiameter = context.resources.getDimension(R.dimen.indicator_main_diameter)
        mainRadius = mainDiameter / 2.0F
        mediumRadius = context.resources.getDimension(R.dimen.indicator_side_medium_diameter) / 2.0F
        smallRadius = context.resources.getDimension(R.dimen.indicator_side_small_diameter) / 2.0F
        itemPadding = context.resources.getDimension(R.dimen.indicator_item_padding)
        itemSpacing = context.resources.getDimension(R.dimen.indicator_item_padding)
        itemSpan = mainDiameter + itemPadding
        mainScaleAnimator = InterpolatedRange(mainRadius, mediumRadius)
        mediumScaleAnimator = InterpolatedRange(mediumRadius, smallRadius)
        smallScaleAnimator = InterpolatedRange(smallRadius, 0F)
        alphaAnimator = InterpolatedRange(0F, MAX_ALPHA.toFloat())

        // Configure our two drawing objects
        activePaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = activeColor
        }
        inactivePaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = inactiveColor
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every item gets the same bottom band. onDrawOver draws the dots there, mainRadius above the
        // parent's bottom edge.
        super.getItemOffsets(outRect, view, parent, state)
        // Reserve space for our indicator
        outRect.bottom = indicatorHeight.toInt()
    }

    /**
     * Updates scroll position and visibility state
     * @param scrollPercentage The current scroll position, measured in items
     * @return True when indicator should be animated, false otherwise
     */
    private fun updateScrollState(scrollPercentage: Float, maxIndicators: Int): Boolean {
        var forceDrawAllDots = false
        val prevScrollPos = scrollPosition
        // With few enough items every dot fits, so the window never moves and no animation is
        // requested.
        if (maxIndicators <= DOT_COUNT_THRESHOLD) {
            scrollPosition = 0F
            visibleCount = maxIndicators
            return false
        } else {
            visibleCount = VISIBLE_DOT_COUNT
            val maxOffset = scrollPercentage.toInt()
            when {
                // If the window would run past the end, it steps back by one slot. For example, 7
                // items with the window at 5 gives 5 + 3 > 7, so scrollPosition becomes 4.
                prevScrollPos + VISIBLE_DOT_COUNT > maxIndicators -> {
                    scrollPosition = prevScrollPos + (-1F)
                }
                // Scrolled back before the window start: the window jumps to the exact fractional
                // position. For example, a window at 4 with position 2.6 becomes 2.6.
                prevScrollPos > maxOffset -> {
                    scrollPosition = scrollPercentage
                    forceDrawAllDots = true
                }
                // Scrolled past the window end: the window moves so that maxOffset is its last
                // slot. For example, a window at 0 with position 3.4 gives 2 < 3, so
                // scrollPosition becomes 3 - 3 + 1 = 1.
                prevScrollPos + visibleCount - 1 < maxOffset -> {
                    scrollPosition = maxOffset.toFloat() - visibleCount + 1

                    forceDrawAllDots = true
                }
            }
        }

        // True when the position lies beyond the window's last slot. For example, a window at 1
        // with 3 dots ends at 3, so 3.4 animates.
        val endScroll = scrollPercentage > scrollPosition.roundToInt() + visibleCount - 1

        // True when the position falls between the window start and that start rounded up. A
        // window at 2.6 matches positions 2.6 through 3. A whole-number start matches only itself.
        val startScroll =
            scrollPercentage >= scrollPosition && scrollPercentage <= ceil(scrollPosition)

        return forceDrawAllDots || endScroll || startScroll
    }

    /**
     * Draw the active indicator for the [position]
     */
    private fun drawActiveDot(
        c: Canvas,
        startX: Float,
        position: Int,
        offset: Float,
        animate: Boolean
    ) {
        val activePos = getActiveDotIndex(position)
        val r = mainRadius
        var drawPositionX = startX + activePos * itemSpan
        // While animating, two full-alpha-range circles cross-fade, both shifted left by itemSpan
        // * offset. One is full size, and the other's radius lies between mediumRadius and
        // mainRadius. Which alpha direction each circle gets depends on whether the active dot is
        // the first slot.
        if (animate && offset != 0F) {
            val fullFadeOutAlpha:Int
            val fullFadeInAlpha:Int
            val fadeInPosX:Float
            val fadeInRadius:Float
            val isFadeOut = activePos == 0
            if (isFadeOut) {
                fullFadeOutAlpha = alphaAnimator.interpolateInt(offset)
                fullFadeInAlpha = alphaAnimator.interpolateIntReversed(offset)
                fadeInPosX = drawPositionX + itemSpan
                fadeInRadius = r - (r - mediumRadius) * offset
            } else {
                fullFadeInAlpha = alphaAnimator.interpolateInt(offset)
                fullFadeOutAlpha = alphaAnimator.interpolateIntReversed(offset)
                fadeInPosX = drawPositionX - itemSpan * offset.roundToInt()
                fadeInRadius = mediumRadius + (r - mediumRadius) * offset
                drawPositionX += ((1 - offset.roundToInt()) * itemSpan)
            }
            activePaint.alpha = fullFadeOutAlpha
            c.drawCircle(fadeInPosX - itemSpan * offset, centerY, r, activePaint)
            activePaint.alpha = fullFadeInAlpha
            c.drawCircle(drawPositionX - itemSpan * offset, centerY, fadeInRadius, activePaint)
        } else {
            // When not animating, the circle at the rounded position uses the reversed alpha. If a
            // fraction remains, a second full-size circle takes the forward alpha. For example,
            // offset 0.3 rounds to 0, so the second circle goes one span right. Offset 0.7 rounds
            // to 1, so the first circle moves one span left and the second stays at drawPositionX.
            activePaint.alpha = alphaAnimator.interpolateIntReversed(offset)
            c.drawCircle(
                drawPositionX - itemSpan * offset.roundToInt(),
                centerY,
                r,
                activePaint
            )

            if (offset != 0F) {
                drawPositionX += ((1 - offset.roundToInt()) * itemSpan)
                activePaint.alpha = alphaAnimator.interpolateInt(offset)
                c.drawCircle(drawPositionX, centerY, r, activePaint)
            }
        }
    }

    /**
     * Draws the dots preceding the visible dots
     */
    private fun drawLeadingDots(c: Canvas, width: Int, offset: Float) {
        val extraOffset = itemSpan * offset
        val startX = getStartX(width)

        // At rest, a medium dot and a small dot sit one and two spans left of startX. Each is
        // drawn only if scrollPosition shows that many items before the window.
        if (offset == 0F) {
            val hasTwoMore = scrollPosition > 1
            val hasOneMore = scrollPosition > 0
            // Up to two dots before the first visible one
            if (hasOneMore) {
                c.drawCircle(startX - itemSpan, centerY, mediumRadius, inactivePaint)
            }
            if (hasTwoMore) {
                c.drawCircle(startX - itemSpan * 2, centerY, smallRadius, inactivePaint)
            }
        } else {
            // While moving, the whole leading group slides left by extraOffset and each dot takes
            // the next tier's range. This adds a third dot at startX itself whenever
            // scrollPosition is at least 0.
            val hasTwoMore = scrollPosition >= 2
            val hasOneMore = scrollPosition >= 1
            if (scrollPosition >= 0) {
                c.drawCircle(
                    startX - extraOffset,
                    centerY,
                    mainScaleAnimator.interpolate(offset),
                    inactivePaint
                )
            }
            if (hasOneMore) {
                c.drawCircle(
                    startX - itemSpan - extraOffset,
                    centerY,
                    mediumScaleAnimator.interpolate(offset),
                    inactivePaint
                )
            }
            if (hasTwoMore) {
                c.drawCircle(
                    startX - itemSpan * 2 - extraOffset,
                    centerY,
                    smallScaleAnimator.interpolate(offset),
                    inactivePaint
                )
            }
        }
    }

    /**
     * Draw the chain of indicator dots
     */
    private fun drawDots(c: Canvas, position: Int, width: Int, offset: Float, animate: Boolean) {
        val dots = getVisibleCount()
        val startX = getStartX(width)
        val activePos = getActiveDotIndex(position)
        val r = mainRadius
        val mediumRadius = mediumRadius

        // Draw the inactive dots
        var extraOffset = if (animate) offset else 0F
        var drawPositionX = startX - itemSpan * extraOffset
        for (i in 0 until dots) {
            if (i != activePos) {
                val radius = when (i) {
                    // The radius of the first dot moves from mainRadius toward mediumRadius as
                    // extraOffset grows. For example, 0.5 gives the midpoint of the two.
                    0, dots -> r - (r - mediumRadius) * extraOffset
                    else -> r
                }
                c.drawCircle(drawPositionX, centerY, radius, inactivePaint)
            }
            drawPositionX += itemSpan
        }
        // The active dot is drawn after the inactive row, so it paints over any circle it overlaps
        // while moving.
        drawActiveDot(c, startX, position, offset, animate)
    }

    /**
     * Draws up to two items following a list of dots
     */
    private fun drawTrailingDots(c: Canvas, dataSetSize: Int, width: Int, offset: Float) {
        val extraOffset = itemSpan * offset
        val endX = getEndX(width)
        var hasTwoMore = false
        var hasOneMore: Boolean

        // At rest, lastIndex is the first item after the window. For example, a window at 2 with 3
        // dots and 10 items gives 5, and 5 < 10 and 5 < 9 both hold, so a medium dot at endX and a
        // small dot one span further are drawn.
        if (offset == 0F) {
            val lastIndex = scrollPosition.roundToInt() + visibleCount
            hasOneMore = lastIndex < dataSetSize
            hasTwoMore = lastIndex < dataSetSize - 1
            // Up to two dots after the last visible one
            if (hasOneMore) {
                c.drawCircle(endX, centerY, mediumRadius, inactivePaint)
            }
            if (hasTwoMore) {
                c.drawCircle(endX + itemSpan, centerY, smallRadius, inactivePaint)
            }
        } else {
            // While moving, the fractional window end is used and up to three trailing dots slide
            // left. They are sized by the reversed tier ranges, mirroring the leading dots.
            val lastIndex = scrollPosition + visibleCount
            hasOneMore = lastIndex < dataSetSize
            hasTwoMore = lastIndex < dataSetSize - 1
            val hasThreeMore = lastIndex < dataSetSize - 2
            if (hasOneMore) {
                c.drawCircle(
                    endX - extraOffset,
                    centerY,
                    mainScaleAnimator.interpolateReversed(offset),
                    inactivePaint
                )
            }
            if (hasTwoMore) {
                c.drawCircle(
                    endX + itemSpan - extraOffset,
                    centerY,
                    mediumScaleAnimator.interpolateReversed(offset),
                    inactivePaint
                )
            }
            if (hasThreeMore) {
                c.drawCircle(
                    endX + itemSpan * 2 - extraOffset,
                    centerY,
                    smallScaleAnimator.interpolateReversed(offset),
                    inactivePaint
                )
            }
        }
    }

    private fun getVisibleCount(): Int {
        return Math.min(visibleCount, itemCount)
    }

    /**
     * One span past the last window slot, which is where the first trailing dot sits.
     */
    private fun getEndX(width: Int): Float {
        return getStartX(width) + itemSpan * visibleCount
    }

    /**
     * Centers the row. For example, width 300 with three 10 px dots and 5 px gaps gives a 40 px
     * row starting at 130, so the first dot's center is at 135.
     */
    private fun getStartX(width: Int): Float {
        val dots = getVisibleCount()
        val totalDotWidth = mainDiameter * dots + Math.max(0, dots - 1) * itemSpacing
        return (width - totalDotWidth) / 2f + mainRadius
    }

    /**
     * Slot of a position inside the window, clamped at 0. For example, position 5 with
     * scrollPosition 3.6, which rounds to 4, gives slot 1.
     */
    private fun getActiveDotIndex(position: Int): Int {
        return Math.max(position - scrollPosition.roundToInt(), 0)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val adapter = parent.adapter
        itemCount = adapter?.itemCount ?: 0

        // A single indicator is only drawn when showSingle is set
        if (itemCount > 1 || showSingle) {
            // Places the dots mainRadius above the bottom edge, inside the band reserved by
            // getItemOffsets.
            centerY = parent.height - mainRadius

            val width = parent.width

            val totalLength = parent.computeHorizontalScrollRange()
            val startOffSet = parent.computeHorizontalScrollOffset()
            val viewLength = parent.computeHorizontalScrollExtent()

            val maxScrollExtent = totalLength - viewLength
            // When nothing can scroll, maxScrollExtent is 0 and the ratio is set to 0 instead of
            // dividing by zero.
            val percentageOfScreenMoved =
                if (maxScrollExtent == 0) 0F else startOffSet.toFloat() / (maxScrollExtent)
            // Maps the scroll ratio onto item indices. For example, 5 items scrolled halfway gives
            // 0.5 * 4 = 2.0.
            val currentPosition = percentageOfScreenMoved * (itemCount - 1)
            val activePosition = currentPosition.roundToInt()
            val useSmallIndicators = itemCount > DOT_COUNT_THRESHOLD
            // Must run before the draw helpers, which read the scrollPosition and visibleCount it
            // sets.
            val shouldAnimate = updateScrollState(currentPosition, itemCount)
            // The leading and trailing dots get a fraction only while animating. drawDots always
            // receives the raw fraction.
            val offset = if (shouldAnimate) {
                currentPosition - currentPosition.toInt()
            } else {
                0F
            }

            if (useSmallIndicators) {
                drawLeadingDots(c, width, offset)
                drawTrailingDots(c, itemCount, width, offset)
            }
            drawDots(c, activePosition, width, currentPosition - currentPosition.toInt(), shouldAnimate)
        }
    }

    /**
     * DOT_COUNT_THRESHOLD is the largest item count drawn without a sliding window, and
     * VISIBLE_DOT_COUNT is the window size above that count.
     */
    private companion object {
        const val MAX_ALPHA = 255
        const val DOT_COUNT_THRESHOLD = 6
        const val VISIBLE_DOT_COUNT = 3
    }
}
