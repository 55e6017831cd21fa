/*
 * Acts as a (View) -> Unit that passes itself and the view to onShow. onShow should assign
 * dismissAction, because calling dismiss() before that throws IllegalStateException.
 */
package de.quaneza.mobile.widget.sections

import android.view.View

class PopupController(
    private val onShow: (PopupController, View) -> Unit
) : (View) -> Unit {

    var dismissAction: () -> Unit = DefaultDismissAction

    fun dismiss() {
        dismissAction()
    }

    override fun invoke(view: View) = onShow(this, view)

    private object DefaultDismissAction : () -> Unit {
        override fun invoke() {
            throw IllegalStateException("Dismiss popup action has not been initialized. Make sure " +
                    "that you invoke dismissPopup function only after the popup has been shown.")
        }
    }
}
