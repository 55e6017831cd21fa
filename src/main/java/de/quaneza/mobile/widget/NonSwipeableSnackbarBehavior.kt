package de.quaneza.mobile.widget

import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar

/**
 * [com.google.android.material.snackbar.BaseTransientBottomBar.Behavior] that prevents
 * swiping the attached snackbar off-screen.
 */
internal class NonSwipeableSnackbarBehavior : BaseTransientBottomBar.Behavior() {
    /**
     * Returning false for every child means no view can be swipe-dismissed.
     */
    override fun canSwipeDismissView(child: View): Boolean = false
}
