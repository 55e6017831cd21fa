/*
 * Wraps text in a FixedLineHeightSpan across its full length. The line height is read once in
 * pixels from resources, and each call gets a new span.
 */
package de.quaneza.mobile.support

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import de.quaneza.mobile.R

class HintLineSpanner(context: Context) {
    private val lineHeight: Int = context.resources.getDimensionPixelSize(R.dimen.feature_hint_line_height)

    fun createSpannable(text: String): Spannable {
        val spannableString = SpannableString(text)
        spannableString.setSpan(FixedLineHeightSpan(lineHeight), 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return spannableString
    }
}
