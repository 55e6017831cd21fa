/*
 * An AppBarLayout that switches its background between a merged and an unmerged color. The colors
 * come from styleable indexes 0 and 1, or default to white and transparent. Both constructors end
 * in initialize, which removes the outline and sets the unmerged state, so isMerged is false after
 * construction even though DEFAULT_STATE is merged.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.google.android.material.appbar.AppBarLayout
import de.quaneza.mobile.R

class MergedAppBarLayout : AppBarLayout {

    private var mergeState = DEFAULT_STATE
    private var mergedColor = Color.WHITE
    private var unmergedColor = Color.TRANSPARENT

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MergedAppBarLayout)
        mergedColor = typedArray.getColor(0, Color.WHITE)
        unmergedColor = typedArray.getColor(1, Color.TRANSPARENT)
        typedArray.recycle()

        initialize()
    }

    private fun initialize() {
        // A null outline provider gives the view no outline, so no elevation shadow is drawn.
        outlineProvider = null
        setMerged(false)
    }

    fun isMerged() = mergeState == MERGED_STATE

    fun setMerged(merged: Boolean) {
        if (merged) {
            mergeState = MERGED_STATE
            setBackgroundColor(mergedColor)
        } else {
            mergeState = UNMERGED_STATE
            setBackgroundColor(unmergedColor)
        }
    }

    companion object {
        private const val MERGED_STATE = 0
        private const val UNMERGED_STATE = 1
        private const val DEFAULT_STATE = MERGED_STATE
    }
}
