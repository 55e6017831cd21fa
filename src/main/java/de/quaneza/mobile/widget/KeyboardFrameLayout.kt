/*
 * Sets its bottom padding to the system window bottom inset, zeroes the side padding and keeps the
 * top padding, then forwards the insets to InsetFrameLayout.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets

class KeyboardFrameLayout(
    context: Context,
    attrs: AttributeSet?
) : InsetFrameLayout(context, attrs) {

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        setPadding(0, paddingTop, 0, insets.systemWindowInsetBottom)
        return super.onApplyWindowInsets(insets)
    }
}
