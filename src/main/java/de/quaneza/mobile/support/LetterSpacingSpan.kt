/*
 * Applies a fixed letter spacing, in ems, both when text is drawn and when it is measured, so that
 * layout widths match what is rendered.
 */
package de.quaneza.mobile.support

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Custom letterSpacing span
 */
class LetterSpacingSpan internal constructor(private val letterSpacing: Float) : MetricAffectingSpan() {

    private fun applyLetterSpacing(tp: TextPaint) {
        tp.letterSpacing = letterSpacing
    }

    override fun updateDrawState(ds: TextPaint) {
        applyLetterSpacing(ds)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyLetterSpacing(paint)
    }
}
