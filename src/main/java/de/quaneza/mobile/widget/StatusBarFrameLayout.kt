/*
 * Frame layout that passes each window insets object it receives to an InsetsDispatcher bound to
 * itself, then returns the insets unchanged.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

class StatusBarFrameLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val insetsHandler = InsetsDispatcher(this)

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        insetsHandler.dispatchInsets(insets)
        return insets
    }
}
