/*
 * Builds text that looks like a hint button. The corner radius, paddings and two colours are read
 * from resources once, at construction, into a single RoundedBackgroundSpan, and createSpannable
 * lays that span over the whole string.
 */
package de.quaneza.mobile.support

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import androidx.core.content.ContextCompat
import de.quaneza.mobile.R

class HintButtonSpanner(context: Context) {

    /**
     * getDimensionPixelOffset truncates to whole pixels, while the paddings use
     * getDimensionPixelSize, which rounds and gives at least 1 px for a nonzero size.
     */
    private val cornerRadius: Float = context.resources.getDimensionPixelOffset(R.dimen.feature_hint_btn_corner_radius).toFloat()
    private val horizontalPadding: Int = context.resources.getDimensionPixelSize(R.dimen.feature_hint_btn_horizontal_padding)
    private val verticalPadding: Int = context.resources.getDimensionPixelSize(R.dimen.feature_hint_btn_vertical_padding)
    private val backgroundColor: Int = ContextCompat.getColor(context, R.color.quaneza_feature_hint_btn_bg)
    private val textBackgroundColor: Int = ContextCompat.getColor(context, R.color.quaneza_feature_hint_btn_text_bg)

    /**
     * This one span instance is attached to every string the spanner creates.
     */
    private val style = RoundedBackgroundSpan(cornerRadius, backgroundColor, textBackgroundColor,
        verticalPadding, horizontalPadding
    )


    fun createSpannable(buttonText: String): Spannable {
        val spannableString = SpannableString(buttonText)
        // Covers index 0 to the full length; an empty string gets a zero-length span.
        spannableString.setSpan(style, 0, spannableString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return spannableString
    }
}
