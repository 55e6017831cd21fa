/*
 * Tint helpers for ImageView: clearTint removes the tint, and the setters build a one-entry
 * ColorStateList whose empty state set matches every view state, so one color applies in all
 * states.
 */
package de.quaneza.mobile.deeplinks.util

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

internal fun ImageView.clearTint() {
    this.imageTintList = null
}

/**
 * The resource is resolved through the view's own context.
 */
internal fun ImageView.setTintColorRes(@ColorRes colorRes: Int) {
    val color = ContextCompat.getColor(this.context, colorRes)
    this.imageTintList = ColorStateList(arrayOf(IntArray(0)), intArrayOf(color))
    // SRC_ATOP paints the color only where the image is opaque, so its shape and transparency are
    // kept.
    this.imageTintMode = PorterDuff.Mode.SRC_ATOP
}

internal fun ImageView.setTintColor(@ColorInt colorInt: Int) {
    this.imageTintList = ColorStateList(arrayOf(IntArray(0)), intArrayOf(colorInt))
    this.imageTintMode = PorterDuff.Mode.SRC_ATOP
}
