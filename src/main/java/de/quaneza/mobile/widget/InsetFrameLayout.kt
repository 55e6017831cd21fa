/*
 * A Conductor ChangeHandlerFrameLayout that hands window insets to an InsetsDispatcher. Each child
 * added through the one-argument addView is passed to the dispatcher before it is added.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout

open class InsetFrameLayout(
    context: Context?,
    attrs: AttributeSet?
) : ChangeHandlerFrameLayout(context, attrs) {

    private val insetsDispatcher = InsetsDispatcher(this)

    override fun addView(child: View?) {
        insetsDispatcher.applyLastInsets(child)
        super.addView(child)
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        insetsDispatcher.dispatchInsets(insets)
        // The insets are returned as received, not consumed.
        return insets
    }
}
