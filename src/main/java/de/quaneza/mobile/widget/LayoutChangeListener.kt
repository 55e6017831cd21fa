/*
 * Runs a callback when a view's layout changes, but skips the view's first layout. By default the
 * listener then removes itself from the view.
 */
package de.quaneza.mobile.widget

import android.view.View

/**
 *  Executes a block immediately if a change in layout is detected.
 *
 * @see View.OnLayoutChangeListener
 */
class LayoutChangeListener(
    private val onLayoutChangeAction: () -> Unit,
    private val oneShot: Boolean = true
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // A first layout reports all-zero old bounds, and that event is ignored.
        if (!isZeroBounds(oldLeft, oldTop, oldRight, oldBottom)) {
            // The action runs only when both the right and bottom edges moved; for example, right
            // going from 100 to 120 while bottom stays at 50 is ignored, and the listener stays
            // attached.
            if (!isChanged(right, bottom, oldRight, oldBottom)) {
                onLayoutChangeAction()
                if (oneShot) {
                    v?.removeOnLayoutChangeListener(this)
                }
            }
        }
    }

    /**
     * `left` and `top` differences don't matter.
     */
    private fun isChanged(right: Int, bottom: Int, oldRight: Int, oldBottom: Int) =
        oldRight == right || oldBottom == bottom

    private fun isZeroBounds(left: Int, top: Int, right: Int, bottom: Int) =
        left == 0 && right == 0 && top == 0 && bottom == 0
}
