/*
 * An image view that plays its animated vector drawable either once or in a loop. The drawable is
 * captured as an Animatable on the first attach or play and must be animatable, or an
 * IllegalArgumentException is thrown. ONCE just starts it, while INFINITE also registers a
 * callback that restarts the drawable after each end for as long as the view stays attached.
 * Detaching stops a running animation and unregisters the callback.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * [ImageView] that animates either once or infinitively.
 */
class AnimatedVector(context: Context, attrs: AttributeSet) : AppCompatImageView(
    context, attrs
) {
  enum class AnimationMode {
    ONCE, INFINITE
  }

  /**
   * Cached once and never replaced, so a drawable set after the first attach or play is not picked
   * up.
   */
  private lateinit var animatable: Animatable
  private val animationCallback: Animatable2Compat.AnimationCallback
  private fun ensureAnimatable() {
    if (::animatable.isInitialized) {
      return
    }
    val drawable = drawable
    if (drawable !is Animatable) {
      throw IllegalArgumentException("Drawable must be an animated vector!")
    }
    animatable = drawable
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    ensureAnimatable()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Relies on onAttachedToWindow having already initialised animatable.
    if (animatable.isRunning) {
      animatable.stop()
    }
    AnimatedVectorDrawableCompat.unregisterAnimationCallback(animatable as Drawable, animationCallback)
  }

  fun playOnce() {
    play(AnimationMode.ONCE)
  }

  fun play(mode: AnimationMode) {
    ensureAnimatable()
    if (mode == AnimationMode.ONCE) {
      animatable.start()
    } else {
      // The callback stays registered until detach, so a later ONCE play of the same drawable also
      // keeps looping.
      AnimatedVectorDrawableCompat.registerAnimationCallback(animatable as Drawable, animationCallback)
      animatable.start()
    }
  }

  init {
    // Restarts the drawable each time the callback fires, so the animation loops
    animationCallback =
        object : Animatable2Compat.AnimationCallback() {
          override fun onAnimationEnd(drawable: Drawable?) {
            super.onAnimationEnd(drawable)
            if (isAttachedToWindow && drawable is Animatable) {
              post(Runnable { (drawable as Animatable).start() })
            }
          }
        }
  }
}
