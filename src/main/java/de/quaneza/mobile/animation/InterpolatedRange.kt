package de.quaneza.mobile.animation

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

/**
 * A range that can be interpolated using an [Interpolator]. Maps an animation progress through the
 * [interpolator] onto a value between [from] and [to].
 */
class InterpolatedRange(private val from: Float, private val to: Float, private val interpolator: Interpolator = LinearInterpolator()) {
    /** Input progress should be between 0 and 1.  */
    fun interpolateInt(progress: Float) = interpolate(progress).toInt()

    /**
     * toInt truncates toward zero, so 12.9 becomes 12.
     */
    fun interpolateIntReversed(progress: Float) = interpolateReversed(progress).toInt()

    /** Input progress should be between 0 and 1.  */
    fun interpolate(progress: Float): Float {
        val factor = interpolator.getInterpolation(progress)
        // This equals from + (to - from) * factor. With from 10, to 20 and factor 0.25 the result
        // is 12.5.
        return from - (from - to) * factor
    }

    /**
     * Runs the interpolator at 1 - progress, so with the linear default, progress 0 gives to and
     * progress 1 gives from.
     */
    fun interpolateReversed(progress: Float) = interpolate(1 - progress)
}
