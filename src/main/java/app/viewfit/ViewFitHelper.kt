/*
 * Collects view helpers for four jobs: fitting images into a view, deferring work to the next
 * pre-draw pass, keeping a view's transform in its tag, and animator listeners that act once per
 * run. computeFitScale does the fitting; fitBitmapScale and fitDrawableScale only build a source
 * rectangle for it. saveViewState and restoreViewState share the index constants, which must match
 * the order in which the array is built.
 */
package app.viewfit

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.min

object ViewFitHelper {
    val minScale = 0f
    val maxScale = 1f
    /**
     * Returned by the fit functions when no bitmap or drawable is given.
     */
    val defaultScale = 1f
    val defaultOffset = 0f

    private const val translateXIndex = 0
    private const val translateYIndex = 1
    private const val scaleXIndex = 2
    private const val scaleYIndex = 3
    private const val rotationIndex = 4
    private const val alphaIndex = 5

    /**
     * Every method returns false. Returning false from onCreateActionMode aborts the action mode,
     * so a view given this callback starts none.
     */
    var callback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {}

    }

    @JvmStatic
    fun computeFitScale(target: View, rotation: Float, imageRect: RectF): Float {
        // Content area only: padding is subtracted from both dimensions.
        val viewSize = RectF(
            0f,
            0f,
            (target.width - target.paddingLeft - target.paddingRight).toFloat(),
            (target.height - target.paddingBottom - target.paddingTop).toFloat()
        )

        Matrix().apply {
            setRotate(
                rotation,
                imageRect.centerX(),
                imageRect.centerY(),
            )
            // mapRect replaces imageRect in place with the bounding box of the rotated rectangle,
            // so a caller's RectF is changed. For example, 400x200 rotated 90 degrees becomes
            // 200x400.
            mapRect(imageRect)
        }

        val matrix = Matrix()
        // FILL scales each axis independently so the box matches viewSize exactly.
        matrix.setRectToRect(
            imageRect,
            viewSize,
            Matrix.ScaleToFit.FILL
        )

        val values = FloatArray(9)
        matrix.getValues(values)

        // Taking the smaller axis scale makes the whole rotated image fit. For a 1000x500 content
        // area and a 200x400 box, scale X is 5 and scale Y is 1.25, so 1.25 is returned.
        return min(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y])
    }

    fun fitBitmapScale(bitmap: Bitmap?, target: View, rotation: Float): Float {
        bitmap ?: return defaultScale
        val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        return computeFitScale(target, rotation, bounds)
    }

    fun fitDrawableScale(drawable: Drawable?, target: View, rotation: Float): Float {
        drawable ?: return defaultScale
        val bounds = RectF(
            0f,
            0f,
            drawable.intrinsicWidth.toFloat(),
            drawable.intrinsicHeight.toFloat()
        )
        return computeFitScale(target, rotation, bounds)
    }

    fun getVisibleRect(visibleView: View) = Rect().apply {
        visibleView.getGlobalVisibleRect(this)
    }

    fun runOnPreDraw(target: View, block: Runnable) {
        target.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    try {
                        block.run()
                    } finally {
                        // Removal sits in finally, so the listener runs once even if the block
                        // throws. Returning true lets the draw proceed.
                        target.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            }
        )
    }

    /**
     * Save view params to view tag
     */
    fun saveViewState(target: View) {
        val array = floatArrayOf(
            target.translationX,
            target.translationY,
            target.scaleX,
            target.scaleY,
            target.rotation,
            target.alpha,
        )
        // Overwrites any existing tag on the view.
        target.tag = array
    }

    /**
     * Restore view params from view tag
     */
    fun restoreViewState(target: View) {
        target.tag?.let {
            // A null tag means nothing is restored; a tag of another type throws
            // IllegalStateException.
            val array = it as? FloatArray ?: throw IllegalStateException()

            target.apply {
                translationX = array[translateXIndex]
                translationY = array[translateYIndex]
                scaleX = array[scaleXIndex]
                scaleY = array[scaleYIndex]
                rotation = array[rotationIndex]
                alpha = array[alphaIndex]
            }
        }
    }

    class LayerTypeAnimatorListener(private val targetView: View) :
        OnceEndAnimatorListener() {

        /**
         * Captured when the listener is constructed, not when the animation starts.
         */
        private val originalLayerType = targetView.layerType

        override fun onAnimationStart(animation: Animator) {
            // The super call resets the once-only flag; without it, a second run would never
            // restore the layer type.
            super.onAnimationStart(animation)
            targetView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        override fun onAnimationFinished(animation: Animator) {
            targetView.setLayerType(originalLayerType, null)
        }
    }

    open class OnceEndAnimatorListener : Animator.AnimatorListener {

        private var animationEnded = false

        override fun onAnimationStart(animation: Animator) {
            animationEnded = false
        }

        override fun onAnimationEnd(animation: Animator) {
            // Repeat end callbacks are ignored, so onAnimationFinished runs once per start.
            if (animationEnded) return

            onAnimationFinished(animation)
            animationEnded = true
        }

        open fun onAnimationFinished(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }
}
