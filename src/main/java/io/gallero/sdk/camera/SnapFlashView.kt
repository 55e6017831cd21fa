/*
 * Shows a white full-size overlay as a snap flash: showSnapFlash makes it 90% opaque and springs
 * its alpha to zero, then the view is hidden again.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

class SnapFlashView constructor(context: Context,
                                attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

    /**
     * Created lazily on first use; springs alpha with no bounce, and the end listener sets GONE
     * whether the animation finished or was cancelled.
     */
    private val snapAnimator by lazy {
        SpringAnimation(this, DynamicAnimation.ALPHA, 0f).apply {
            spring.dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            spring.stiffness = SpringForce.STIFFNESS_MEDIUM
            addEndListener { _: DynamicAnimation<*>, cancelled: Boolean, _: Float, _: Float ->
                //hide after finished animation
                visibility = View.GONE
                if (!cancelled) {
                    cancel()
                }
            }
        }
    }

    init {
        visibility = View.GONE
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Posted so the cancel runs on the UI thread after any flash already queued.
     */
    fun cancelSnapAnimation() {
        post { snapAnimator.cancel() }
    }

    /**
     * Posted to the view's queue, so it runs on the UI thread even when called from elsewhere, and
     * restarts from 0.9 alpha on each call.
     */
    fun showSnapFlash() {
        post {
            alpha = 0.9f
            visibility = View.VISIBLE
            snapAnimator.animateToFinalPosition(0f)
        }
    }
}
