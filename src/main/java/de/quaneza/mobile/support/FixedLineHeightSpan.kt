package de.quaneza.mobile.support

import android.graphics.Paint
import android.text.style.LineHeightSpan

/**
 * Custom Span implementation to support a fixed line height for TextView.
 */
internal class FixedLineHeightSpan(private val space: Int) : LineHeightSpan {
    /**
     * Only bottom and descent are set to space. Top and ascent keep the font's own values.
     */
    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
        fm.bottom = space
        fm.descent = space
    }
}
