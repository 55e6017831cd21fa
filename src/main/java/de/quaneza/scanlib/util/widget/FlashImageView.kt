/*
 * Shows a flash icon that flips its on/off state on each click. The listener hears the new state
 * at once. The icon itself only changes when the current drawable's animation ends: the click
 * starts the animation and registers a callback, and the callback draws whichever state `flashOn`
 * holds at that moment. Rapid clicks therefore settle on the latest state.
 */
package de.quaneza.scanlib.util.widget

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import de.quaneza.scanlib.R
import kotlin.jvm.JvmOverloads

/**
 * Image view that toggles a flash state on click. If the current drawable is [Animatable],
 * its animation is played first and the drawable for the new state is set once it ends.
 */
class FlashImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    private var clickListener: OnFlashChangedListener? = null
    /**
     * Unregisters itself on every end event, so each click's registration yields at most one
     * drawable swap.
     */
    private val drawableCallback = object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            AnimatedVectorDrawableCompat.unregisterAnimationCallback(drawable, this)
            setFlashDrawable(flashOn)
        }
    }
    /**
     * Assigning this directly does not redraw the icon; only the init block and the animation-end
     * callback turn it into a drawable.
     */
    var flashOn = false

    init {
        setFlashDrawable(flashOn)
        setOnClickListener { setFlashState() }
    }

    private fun setFlashState() {
        val animatable = drawable as? Animatable
        // Flipped before notifying, so the listener receives the new state rather than the old
        // one.
        flashOn = !flashOn

        clickListener?.onFlashChanged(flashOn)
        // A still-running animation is stopped first so that the following start runs it again for
        // this click.
        if (animatable?.isRunning == true) {
            animatable.stop()
        }
        AnimatedVectorDrawableCompat.registerAnimationCallback(drawable, drawableCallback)
        animatable?.start()
    }

    private fun setFlashDrawable(flashOn: Boolean) {
        if (flashOn) {
            setImageResource(R.drawable.ic_flash_on)
        } else {
            setImageResource(R.drawable.ic_flash_off)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the callback registration, so no end event arrives while the view is detached
        // from its window.
        val drawable = drawable
        if (drawable is Animatable) {
            (drawable as Animatable).stop()
        }
        AnimatedVectorDrawableCompat.unregisterAnimationCallback(this.drawable, drawableCallback)
    }

    fun setClickListener(listener: OnFlashChangedListener) {
        clickListener = listener
    }

    interface OnFlashChangedListener {
        fun onFlashChanged(flashOn: Boolean)
    }
}
