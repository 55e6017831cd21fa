package de.quaneza.mobile.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * A behavior used to shrink and extend an [ExtendedFloatingActionButton] when a nested scrolling view scrolls vertically.
 *
 * @param T The view that uses this behavior
 * @param context android context
 * @param attrs attribute set
 */
class ExtendedFloatingActionButtonAutoShrinkBehavior<T : ExtendedFloatingActionButton>(context: Context, attrs: AttributeSet) :
    CoordinatorLayout.Behavior<T>(context, attrs) {

    /**
     * Decide to start a nested scroll.
     *
     * @param coordinatorLayout coordinator
     * @param child child view
     * @param directTargetChild direct target child
     * @param target target view
     * @param axes axes
     * @param type type
     * @return true for vertical scrolls
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: T,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // axes is a bit mask, so only a purely vertical scroll is accepted; one that reports both
        // axes is rejected.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    /**
     * Only distance the scrolling view actually consumed counts. Overscroll at either end and zero
     * movement leave the button as it is.
     */
    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: T,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        when {
            dyConsumed > 0 -> {
                shrink(child)
            }
            dyConsumed < 0 -> {
                extend(child)
            }
        }
    }

    /**
     * Calls shrink() only on the extended-to-shrunk transition, not on every scroll event.
     */
    private fun shrink(button: T) {
        if (!button.isExtended) {
            return
        }
        button.shrink()
    }

    /**
     * Calls extend() only on the shrunk-to-extended transition, for the same reason.
     */
    private fun extend(button: T) {
        if (button.isExtended) {
            return
        }
        button.extend()
    }
}
