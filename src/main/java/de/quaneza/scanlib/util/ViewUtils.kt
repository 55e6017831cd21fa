/*
 * View helpers for visibility, height and measurement, plus a lookup of the resource id behind a
 * theme attribute.
 */
@file:JvmName("ViewUtils")

package de.quaneza.scanlib.util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.View.MeasureSpec
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes

@ColorRes
fun Context.resolveThemeResourceId(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // Stays 0 when the attribute cannot be resolved or holds no resource reference.
    return value.resourceId
}

fun View.hide() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun View.measureHeight(width: Int): Int {
    // Makes the view VISIBLE as a side effect, then measures it at the exact width with unbounded
    // height to get the height it wants.
    show()
    measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
    )
    return measuredHeight
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    when {
        visible -> show()
        !visible -> hide()
    }
}

fun View.setHeight(height: Int) {
    val layoutParams = this.layoutParams
    layoutParams.height = height
    this.layoutParams = layoutParams
}
