/*
 * Makes part of a checkbox's label tappable so that tapping it runs a callback.
 */
package de.quaneza.mobile.deeplinks.util

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox

fun CheckBox.setLinkText(fullText: String, linkText: SpannableString, underline: Boolean = false, callback: () -> Unit) {
    // The span covers the whole of linkText. updateDrawState sets the underline after the default
    // link styling has been applied.
    linkText.setSpan(object : ClickableSpan () {
        override fun onClick(widget: View) {
            // Cancels input events already queued for the checkbox, such as its own click from
            // this same tap.
            widget.cancelPendingInputEvents()
            callback()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = underline
        }

    }, 0, linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    var text = fullText.replace(linkText.toString(), "^1", ignoreCase = false)
    this.text = TextUtils.expandTemplate(text, linkText)
    // Without LinkMovementMethod, taps would not reach the ClickableSpan.
    movementMethod = LinkMovementMethod.getInstance()
}
