/*
 * Animates a screen change out of, and back into, a rectangle saved as origin. fromView records
 * that rectangle in window coordinates. getAnimator turns it into container coordinates and
 * animates the incoming view on push and the outgoing view on pop. The origin is written to and
 * read from the handler's bundle, and copy carries it over with the duration, so a restored or
 * copied handler animates from the same place.
 */
package de.quaneza.mobile.support

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler

/**
 * Opens a controller out of the view that was tapped: on push the new screen grows from that view's bounds
 * to the full container and fades in; on pop it shrinks back into them and fades out.
 */
class TransitionChangeHandler(duration: Long = DEFAULT_DURATION) : AnimatorChangeHandler(duration) {

    /** The tapped view's bounds, in window coordinates. */
    private var origin = Rect()

    /**
     * Private, so a handler with an origin comes only from fromView or copy; the rect is copied so
     * later changes to the caller's rect do not move the animation.
     */
    private constructor(origin: Rect, duration: Long) : this(duration) {
        this.origin = Rect(origin)
    }

    override fun getAnimator(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        toAddedToContainer: Boolean
    ): Animator {
        val animator = AnimatorSet()
        // With no view to animate, an empty set is returned that animates nothing.
        val target = (if (isPush) to else from) ?: return animator
        val containerLocation = IntArray(2)
        container.getLocationInWindow(containerLocation)
        // Subtracting the container's window position gives the rect relative to the container,
        // which is where translation is measured: origin left 100 with the container at x 40 gives
        // left 60.
        val bounds = Rect(origin).apply { offset(-containerLocation[0], -containerLocation[1]) }
        // Scale is the rect's share of the container: a 270 px wide rect in a 1080 px container
        // gives 0.25. A container with no size yet keeps scale 1 instead of dividing by zero.
        val scaleX = if (container.width > 0) bounds.width().toFloat() / container.width else 1f
        val scaleY = if (container.height > 0) bounds.height().toFloat() / container.height else 1f
        // Pivot at the top-left corner keeps that corner fixed while scaling, so translation alone
        // moves it onto the rect's top-left.
        target.pivotX = 0f
        target.pivotY = 0f
        // Values in order scaleX, scaleY, translationX, translationY, alpha; shrunk is also fully
        // transparent, full is the view's normal state.
        val shrunk = floatArrayOf(scaleX, scaleY, bounds.left.toFloat(), bounds.top.toFloat(), 0f)
        val full = floatArrayOf(1f, 1f, 0f, 0f, 1f)
        // Push runs shrunk to full and pop runs full to shrunk, so one set of numbers serves both
        // directions.
        val start = if (isPush) shrunk else full
        val end = if (isPush) full else shrunk
        animator.playTogether(
            ObjectAnimator.ofFloat(target, View.SCALE_X, start[0], end[0]),
            ObjectAnimator.ofFloat(target, View.SCALE_Y, start[1], end[1]),
            ObjectAnimator.ofFloat(target, View.TRANSLATION_X, start[2], end[2]),
            ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, start[3], end[3]),
            ObjectAnimator.ofFloat(target, View.ALPHA, start[4], end[4])
        )
        return animator
    }

    override fun resetFromView(from: View) {
        // Puts the view back to the values of full, so it is not left shrunk, moved and
        // transparent after the change.
        from.scaleX = 1f
        from.scaleY = 1f
        from.translationX = 0f
        from.translationY = 0f
        from.alpha = 1f
    }

    override fun saveToBundle(bundle: Bundle) {
        super.saveToBundle(bundle)
        // Without the origin a restored handler would animate from an empty rect at the
        // container's corner.
        bundle.putParcelable(KEY_ORIGIN, origin)
    }

    override fun restoreFromBundle(bundle: Bundle) {
        super.restoreFromBundle(bundle)
        // A missing key keeps the current origin.
        bundle.getParcelable<Rect>(KEY_ORIGIN)?.let { origin = it }
    }

    override fun copy(): ControllerChangeHandler = TransitionChangeHandler(origin, animationDuration)

    companion object {
        private const val KEY_ORIGIN = "TransitionChangeHandler.origin"
        private const val DEFAULT_DURATION = 300L

        /**
         * A handler that opens from (and closes into) [view], with the app's default animation duration.
         */
        @JvmStatic
        fun fromView(activity: Activity?, view: View): ControllerChangeHandler {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            // Window coordinates, matching the container position that getAnimator subtracts.
            val bounds = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
            // Without an activity the duration falls back to 300 ms.
            val duration = activity?.let { AnimationDurations.defaultDuration(it) } ?: DEFAULT_DURATION
            return TransitionChangeHandler(bounds, duration)
        }
    }
}
