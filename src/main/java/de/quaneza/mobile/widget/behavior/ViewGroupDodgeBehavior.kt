package de.quaneza.mobile.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Utility behavior that makes this view move when a [Snackbar], or any other
 * [Snackbar.SnackbarLayout], is moving upwards.
 *
 * Add this behavior in the `layout_behavior` of the view that should move upwards.
 */
class ViewGroupDodgeBehavior(
    context: Context, attrs: AttributeSet
) : CoordinatorLayout.Behavior<FrameLayout>(context, attrs) {
    
    /**
     * Layout depends on dependency
     *
     * @param parent Coordinator
     * @param child Child view dodge (this)
     * @param dependency View dependency
     * @return true if depends, false otherwise
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: FrameLayout, dependency: View): Boolean {
        // Only snackbar layouts move this view.
        return dependency is Snackbar.SnackbarLayout
    }
    
    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: FrameLayout,
        dependency: View
    ): Boolean {
        // Example: height 100 and translationY 40 give -60. min() caps the result at 0, so the
        // view never moves down.
        val translationY = min(0f, dependency.translationY - dependency.height)
        // Cancel any running animation so the newest target replaces it instead of competing with
        // it.
        ViewCompat.animate(child).cancel()
        ViewCompat.animate(child)
            .translationY(translationY)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .setUpdateListener {
                // Pad the content by the distance the view moved up
                child.setPadding(
                    child.paddingLeft,
                    -child.translationY.roundToInt(),
                    child.paddingRight,
                    child.paddingBottom
                )
            }
            .start()
        return true
    }
    
    /**
     * Animates back over 200 ms. Here left, right and bottom padding are set to 0 rather than
     * kept.
     */
    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: FrameLayout, dependency: View) {
        ViewCompat.animate(child)
            .translationY(0f)
            .setDuration(200L)
            .setUpdateListener { view ->
                child.setPadding(0, -(view?.translationY?.toInt() ?: 0), 0, 0)
            }
            .start()
    }
    
}
