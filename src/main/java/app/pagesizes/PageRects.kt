/*
 * Turns view bounds into a page rectangle in points (1/72 inch) for a chosen PageSize. getPageRect
 * first swaps the bounds' sides for a 90 or 270 degree rotation. It then keeps the bounds, returns
 * a fixed A4 or US Letter page, or scales the bounds with scaleToFit so they fit inside A4 or US
 * Letter inches while keeping their own aspect ratio. Each page takes its orientation from the
 * bounds, with a square treated as portrait.
 */
package app.pagesizes

import android.graphics.Rect
import android.graphics.RectF
import io.gallero.sdk.process.PageSize
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

object PageRects {
    private const val A4_LONG_INCHES = 11.692f
    private const val A4_SHORT_INCHES = 8.27f
    /**
     * Points are inches times 72: 10.98 * 72 = 790.56 and 11.692 * 72 = 841.824.
     */
    private const val US_LETTER_LONG_POINTS = 790.55994f
    private const val US_LETTER_SHORT_POINTS = 612f
    private const val A4_LONG_POINTS = 841.82404f
    private const val A4_SHORT_POINTS = 595.44f
    private const val FIXED_US_LETTER_LONG_INCHES = 10.98f
    private const val FIXED_US_LETTER_SHORT_INCHES = 8.5f
    private const val INCHES_PER_POINT = 0.013888889f

    @JvmStatic
    fun getPageRect(
        pageSize: PageSize?,
        bounds: Rect,
        rotation: Int,
    ): RectF {
        val locale: Locale = Locale.getDefault()
        // A quarter turn swaps the bounds' sides, so 1080x1920 at 90 degrees is measured as
        // 1920x1080.
        val showPortrait: Boolean = rotation == 90 || rotation == 270
        val boundsWidth: Int = if (showPortrait) bounds.height() else bounds.width()
        val boundsHeight: Int = if (showPortrait) bounds.width() else bounds.height()
        var result: RectF = RectF(0f, 0f, boundsWidth.toFloat(), boundsHeight.toFloat())
        // With no page size, or with FROM_IMAGE, the rotated bounds are returned unscaled.
        if (pageSize == null) {
            return result
        }
        result =
            when (pageSize) {
                PageSize.FROM_IMAGE -> result
                PageSize.A4 -> fitA4(result)
                PageSize.FIXED_A4 -> createA4Rect(boundsWidth, boundsHeight)
                PageSize.US_LETTER -> fitUsLetter(result)
                PageSize.FIXED_US_LETTER -> createUsLetterRect(boundsWidth, boundsHeight)
                PageSize.AUTO_LOCALE -> {
                    // Only a default locale equal to Locale.US picks US Letter; every other locale
                    // gets A4.
                    if (locale == Locale.US) {
                        fitUsLetter(result)
                    } else {
                        fitA4(result)
                    }
                }

                PageSize.AUTO -> {
                    // Picks the page format whose aspect ratio is closest to the bounds' aspect ratio.
                    val aspectRatio = boundsWidth.toFloat() / boundsHeight.toFloat()
                    val a4AspectRatioPortrait = A4_SHORT_INCHES / A4_LONG_INCHES
                    val usAspectRatioPortrait = FIXED_US_LETTER_SHORT_INCHES / FIXED_US_LETTER_LONG_INCHES
                    val aspectRatioLandscape = A4_LONG_INCHES / A4_SHORT_INCHES
                    val usAspectRatioLandscape = FIXED_US_LETTER_LONG_INCHES / FIXED_US_LETTER_SHORT_INCHES
                    // Example: 1000x1500 gives 0.667 against A4 portrait 0.707 (diff 0.041) and US
                    // portrait 0.774 (diff 0.107), so A4 wins, and a tie also goes to A4.
                    val diffToA4 =
                        if (boundsWidth <= boundsHeight) {
                            abs(aspectRatio - a4AspectRatioPortrait)
                        } else {
                            abs(aspectRatio - aspectRatioLandscape)
                        }
                    val diffToUs =
                        if (boundsWidth <= boundsHeight) {
                            abs(aspectRatio - usAspectRatioPortrait)
                        } else {
                            abs(aspectRatio - usAspectRatioLandscape)
                        }
                    if (diffToA4 <= diffToUs) {
                        fitA4(result)
                    } else {
                        fitUsLetter(result)
                    }
                }
            }
        return result
    }

    /**
     * A square whose side is the A4 long edge in inches, so A4 in either orientation fits inside
     * it.
     */
    @JvmStatic
    fun getSquareA4Bounds(): RectF = RectF(0f, 0f, A4_LONG_INCHES, A4_LONG_INCHES)

    /**
     * Gives portrait A4 inches when the bounds are taller or square, and landscape otherwise.
     */
    @JvmStatic
    fun a4InchesFor(bounds: RectF): RectF =
        if (bounds.width() <= bounds.height()) {
            RectF(0f, 0f, A4_SHORT_INCHES, A4_LONG_INCHES)
        } else {
            RectF(0f, 0f, A4_LONG_INCHES, A4_SHORT_INCHES)
        }

    @JvmStatic
    fun usLetterInchesFor(bounds: RectF): RectF =
        if (bounds.width() <= bounds.height()) {
            RectF(0f, 0f, FIXED_US_LETTER_SHORT_INCHES, FIXED_US_LETTER_LONG_INCHES)
        } else {
            RectF(0f, 0f, FIXED_US_LETTER_LONG_INCHES, FIXED_US_LETTER_SHORT_INCHES)
        }

    private fun createA4Rect(
        width: Int,
        height: Int,
    ): RectF {
        // Ignores the bounds' aspect ratio and returns the full page in points, oriented by the
        // bounds only.
        val portrait = width <= height
        val pageWidthPoints = if (portrait) A4_SHORT_POINTS else A4_LONG_POINTS
        val pageHeightPoints = if (portrait) A4_LONG_POINTS else A4_SHORT_POINTS
        return RectF(0f, 0f, pageWidthPoints, pageHeightPoints)
    }

    private fun fitA4(rotatedRect: RectF): RectF = scaleToFit(rotatedRect, a4InchesFor(rotatedRect))

    private fun createUsLetterRect(
        width: Int,
        height: Int,
    ): RectF {
        val portrait = width <= height
        val pageWidthPoints = if (portrait) US_LETTER_SHORT_POINTS else US_LETTER_LONG_POINTS
        val pageHeightPoints = if (portrait) US_LETTER_LONG_POINTS else US_LETTER_SHORT_POINTS
        return RectF(0f, 0f, pageWidthPoints, pageHeightPoints)
    }

    private fun fitUsLetter(rotatedRect: RectF): RectF = scaleToFit(rotatedRect, usLetterInchesFor(rotatedRect))

    @JvmStatic
    fun scaleToFit(
        bounds: RectF,
        physicalBounds: RectF,
    ): RectF {
        // The bounds are read as points and converted to inches, and the smaller of the two
        // factors keeps the whole rect inside the page. Example: 1000x1500 against A4 at
        // 8.27x11.692 inches gives factors 0.595 and 0.561, so the result is about 561x842 points,
        // with the A4 height.
        val scaleToFitFactor: Float =
            min(
                physicalBounds.width() / (bounds.width() * INCHES_PER_POINT),
                physicalBounds.height() / (bounds.height() * INCHES_PER_POINT),
            )
        return RectF(0f, 0f, bounds.width() * scaleToFitFactor, bounds.height() * scaleToFitFactor)
    }
}
