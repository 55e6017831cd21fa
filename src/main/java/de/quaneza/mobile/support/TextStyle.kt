/*
 * Holds a text size and an optional typeface behind read-only getters.
 */
package de.quaneza.mobile.support

import android.graphics.Typeface

class TextStyle(private val textSize: Float, private val font: Typeface?) {
    fun getFont(): Typeface? {
        return font
    }

    fun getTextSize(): Float {
        return textSize
    }
}
