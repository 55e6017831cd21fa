package de.quaneza.mobile.animation

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Shows [resId], or [altResId] when [useAlt] is set. If the current drawable is [Animatable],
 * its animation is restarted and the resource is only switched from its animation callback.
 */
fun ImageView.setImageResourceAnimated(@DrawableRes resId: Int, @DrawableRes altResId: Int, useAlt: Boolean) {
    // The resource is chosen before any animation starts, so the callback below sets the same one.
    val res = if (useAlt) altResId else resId
    // A drawable that is not Animatable has nothing to play, so the resource switches at once.
    if (drawable !is Animatable) {
        setImageResource(res)
        return
    }
    (drawable as Animatable).stop()
    AnimatedVectorDrawableCompat.registerAnimationCallback(drawable, object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            AnimatedVectorDrawableCompat.clearAnimationCallbacks(drawable)
            // This runs from the callback, so the new drawable replaces the old one only after its
            // animation.
            setImageResource(res)
        }
    })
    (drawable as Animatable).start()
}
