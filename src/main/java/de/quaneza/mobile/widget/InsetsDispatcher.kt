/*
 * Keeps the latest window insets and passes them on to the group's children. A view added later
 * can receive the same insets through applyLastInsets. Adding a child also asks the group for a
 * new insets pass.
 */
package de.quaneza.mobile.widget

import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

import androidx.core.view.forEach

class InsetsDispatcher(private val viewGroup: ViewGroup) {
    private var lastInsets: WindowInsets? = null

    init {
        viewGroup.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) =
                viewGroup.requestApplyInsets()

            override fun onChildViewRemoved(parent: View, child: View) {
            }
        })
    }

    fun dispatchInsets(insets: WindowInsets) {
        // The insets are saved before they are dispatched, and applyLastInsets does nothing until
        // this method has run once.
        lastInsets = insets
        viewGroup.forEach { it.dispatchApplyWindowInsets(insets) }
    }

    fun applyLastInsets(view: View?) {
        val insets = lastInsets
        if (insets != null && view != null) {
            view.dispatchApplyWindowInsets(insets)
        }
    }
}
