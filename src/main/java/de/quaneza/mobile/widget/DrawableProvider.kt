package de.quaneza.mobile.widget

import android.graphics.drawable.BitmapDrawable

import androidx.annotation.ColorInt

/**
 * Provider for item drawables.
 */
interface DrawableProvider {
    /**
     * Returns the drawable for [position].
     */
    fun getDrawable(position: Int): BitmapDrawable

    /**
     * Returns the resource id for [position].
     */
    @ColorInt
    fun getResId(position: Int): Int
}
