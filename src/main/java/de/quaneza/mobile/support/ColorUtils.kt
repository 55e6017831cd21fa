package de.quaneza.mobile.support

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Colour helpers.
 */
object ColorUtils {

    private const val DARKEN_FACTOR = 0.8f

    /**
     * The colour with its brightness (HSV value) lowered to 80%, alpha kept.
     */
    @JvmStatic
    @ColorInt
    fun darken(@ColorInt color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= DARKEN_FACTOR
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}
