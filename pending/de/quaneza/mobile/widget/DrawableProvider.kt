package de.quaneza.mobile.widget

import android.graphics.drawable.BitmapDrawable

import androidx.annotation.l_2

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
    @l_2
    fun getResId(position: Int): Int
}
