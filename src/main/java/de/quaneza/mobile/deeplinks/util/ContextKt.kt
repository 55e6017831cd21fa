/*
 * Resolves theme attributes against this context's theme and reads a text appearance style into a
 * TextStyle.
 */
@file:JvmName("ContextKt")

package de.quaneza.mobile.deeplinks.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.res.ResourcesCompat
import de.quaneza.mobile.R
import de.quaneza.mobile.support.TextStyle

@ColorInt
fun Context.getThemeColor(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    // resolveRefs is true, so references are followed to the final value, and data then holds the
    // color int. The boolean result is not checked, so the caller gets whatever the TypedValue
    // holds, which starts at 0.
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.data
}

@ColorRes
fun Context.getThemeColorResId(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    // Does the same lookup as getThemeColor but returns the resource id instead of the value.
    return typedValue.resourceId
}

@DrawableRes
fun Context.getThemeDrawableRes(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.resourceId
}

@StyleRes
fun Context.getThemeInt(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    // Returns the raw data field, so what the number means depends on the attribute's type.
    return typedValue.data
}

fun Context.getTextAppearance(@StyleRes styleRes: Int): TextStyle {
    val styledAttributes = obtainStyledAttributes(styleRes, R.styleable.TextAppearance)

    // Reads styleable index 0; the default is 0f when the style sets no size.
    val textSize = styledAttributes.getDimension(0, 0f)

    // Index 12 is used when it has a value; otherwise index 10 is used, and the result is 0 when
    // neither holds a resource.
    val fontId = if (styledAttributes.hasValue(12)) {
        styledAttributes.getResourceId(12, 0)
    } else {
        styledAttributes.getResourceId(10, 0)
    }

    // All values are read before the array is recycled, because it can't be used after recycle.
    styledAttributes.recycle()

    return TextStyle(textSize, ResourcesCompat.getFont(this, fontId))
}

val Context.isPreferDarkStatusBarIcons: Boolean
    get() {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.preferDarkStatusBarIcons, typedValue, true)
        // Any non-zero data counts as true.
        return typedValue.data != 0
    }
