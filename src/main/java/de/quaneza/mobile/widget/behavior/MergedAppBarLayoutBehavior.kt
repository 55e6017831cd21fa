/*
 * Ties an AppBarLayout to a NestedScrollView in the same CoordinatorLayout so that the bar
 * "merges" with the content while the content sits near the top. On each dependency change it
 * pushes the scroll view down by a translation and marks the bar as merged. It also fades the
 * bar's background in step with how far the content has scrolled. Once the content moves past the
 * merge limit, it resets both. User dragging of the bar is turned off at construction. The last
 * applied translation is kept so that repeated calls with the same position change nothing.
 */
package de.quaneza.mobile.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.MergedAppBarLayout

/**
 * AppBarLayout behaviour that defines when the app bar merges with the scrolling content
 *
 * @constructor Create the AppBarLayout behavior
 * @param context Android context
 * @param attrs XML attributes
 */
class MergedAppBarLayoutBehavior(context: Context, attrs: AttributeSet) : AppBarLayout.Behavior(context, attrs) {
    
    class NeverDraggableCallback : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
    }
    
    private var lastTranslation: Float = 0f
    private var bottomOffset: Float = 0f
    
    init {
        // Dragging is blocked so that only the dependency logic below moves the bar.
        setDragCallback(NeverDraggableCallback())
        val array = context.obtainStyledAttributes(attrs, R.styleable.MergedAppBarLayoutBehavior)
        // Index 0 of the MergedAppBarLayoutBehavior styleable. Without the attribute the offset
        // stays 0.
        bottomOffset = array.getDimension(0, 0f)
        array.recycle()
    }
    
    private val AppBarLayout.isMerged: Boolean
        get() = (this as? MergedAppBarLayout)?.isMerged() ?: false
    
    private fun AppBarLayout.setIsMerged(isMerged: Boolean) {
        (this as? MergedAppBarLayout)?.setMerged(isMerged)
    }
    
    override fun layoutDependsOn(parent: CoordinatorLayout, child: AppBarLayout, dependency: View): Boolean {
        return dependency is NestedScrollView
    }
    
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: AppBarLayout, dependency: View): Boolean {
        // Assumes the scroll view's first child is a ViewGroup with margin layout params. Any
        // other child makes these casts throw.
        val scrollView = (dependency as ViewGroup).getChildAt(0) as ViewGroup
        val scrollViewPaddingTop = (scrollView.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        val maxMergeOffset = (child.bottom - scrollViewPaddingTop).toFloat() - bottomOffset
        if (dependency.top < maxMergeOffset) {
            // This reduces to maxMergeOffset - top. For example, bottom 200, margin 40 and offset
            // 10 give a limit of 150; top 50 then gives translation 100 and alpha 255 × (1 −
            // 50/150) = 170.
            val translation = (1 - (dependency.top.toFloat() / maxMergeOffset)) * maxMergeOffset
            val translationChanged = lastTranslation != translation
            lastTranslation = translation
            if (translationChanged) {
                dependency.translationY = translation
            } else {
                // An unchanged translation returns before the merged flag and alpha are touched,
                // so those update only when the position moves.
                return false
            }
            if (!child.isMerged) {
                child.setIsMerged(true)
            }
            child.background.alpha = (OPAQUE_ALPHA * (1 - dependency.top.toFloat() / maxMergeOffset)).toInt()
            return true
        }
        // If content is not on top
        if (lastTranslation != 0f) {
            child.setIsMerged(false)
            lastTranslation = 0f
            dependency.translationY = 0f
            // Reset background opacity.
            child.background.alpha = OPAQUE_ALPHA
            return true
        }
        return false
    }
    
    companion object {
        /**
         * Full opacity on the 0–255 drawable alpha scale.
         */
        private const val OPAQUE_ALPHA = 0b11111111
    }
    
}
