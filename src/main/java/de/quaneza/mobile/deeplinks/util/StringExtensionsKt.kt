/*
 * String and Spannable helpers for rendering text to a bitmap, copying to the clipboard with a
 * toast, parsing HTML across API levels, adding a click span at a placeholder and reading booleans
 * loosely. booleanToString writes the same true/false constants that parseBoolean accepts, so a
 * written boolean reads back unchanged.
 */
package de.quaneza.mobile.deeplinks.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import de.quaneza.mobile.R
import java.util.Locale

private const val TRUE_VALUE = "true"
private const val FALSE_VALUE = "false"

fun String.textToBitmap(
    color: Int,
    textSize: Float,
    typeface: Typeface?,
    padding: Int
): Bitmap? {
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    textPaint.color = color
    textPaint.textSize = textSize
    textPaint.typeface = typeface

    val textBounds = Rect()
    // The bounds are measured from the baseline: top is negative above it, and bottom is positive
    // for descenders.
    textPaint.getTextBounds(this, 0, length, textBounds)

    // The bitmap is the tight text bounds plus padding on every side; e.g. bounds of 100x30 with
    // padding 8 give 116x46.
    val doublePadding = 2 * padding
    val bmpWidth: Int = textBounds.width() + doublePadding
    val bmpHeight: Int = textBounds.height() + doublePadding

    val bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // Baseline y = height - bottom + padding places the glyph top on the padding line; e.g. top
    // -24, bottom 6, padding 8 give height 30 and baseline 32, so the top lands at 8.
    canvas.drawText(
        this,
        padding.toFloat(),
        textBounds.height() - textBounds.bottom.toFloat() + padding,
        textPaint
    )
    return bmp
}

fun String.copyToClipboard(context: Context, @StringRes dataLabelRes: Int) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val label = context.resources.getString(dataLabelRes)

    // The label from the resource serves as the clip description and is also inserted into the
    // confirmation toast.
    clipboardManager.setPrimaryClip(ClipData.newPlainText(label, this))

    Toast.makeText(
        context,
        context.getString(R.string.App_CopyToClipboard, label),
        Toast.LENGTH_SHORT
    ).show()
}

fun String.fromHtml(): Spanned? {
    // FROM_HTML_MODE_LEGACY keeps the parsing of the deprecated one-argument call used below API
    // 24.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}

fun Spannable.applyClickSpan(
    placeholder: String,
    action: () -> Unit,
    underline: Boolean = false
): Spannable {
    val span = object : ClickableSpan() {
        override fun onClick(widget: View) {
            action.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            // The span uses the paint's link color and is underlined only when requested.
            ds.color = ds.linkColor
            ds.isUnderlineText = underline
        }
    }

    val placeholderPos = indexOf(placeholder)
    // Only the first occurrence of the placeholder gets the span; EXCLUSIVE_INCLUSIVE stretches it
    // over text typed right after the placeholder but not before it.
    setSpan(
        span,
        placeholderPos,
        placeholderPos + placeholder.length,
        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
    )

    return this
}

fun String?.parseBoolean(determined: Boolean = false): Boolean {
    // ROOT-locale lowercasing makes the match case-insensitive, so "YES" or "True" parse as true;
    // null or any other text returns determined.
    return when(this?.lowercase(Locale.ROOT)) {
        "1", "y", "t", "yes",  TRUE_VALUE  -> true
        "0", "n", "f", "no", FALSE_VALUE -> false
        else -> determined
    }
}

fun Boolean?.booleanToString() : String {
    // Null maps to an empty string, which parseBoolean then reads as its default.
    return when(this) {
        true -> TRUE_VALUE
        false -> FALSE_VALUE
        else -> ""
    }
}
