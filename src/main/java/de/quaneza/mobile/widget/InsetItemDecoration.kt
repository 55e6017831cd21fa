/*
 * Gives every RecyclerView item fixed insets on each side. When a divider drawable is supplied, it
 * also draws that divider along the bottom of each visible child except the last. The secondary
 * constructors set the bottom inset to the divider's intrinsic height, so the divider is drawn
 * inside the gap that getItemOffsets reserves.
 */
package de.quaneza.mobile.widget

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class InsetItemDecoration(
    val leftInset: Int,
    val topInset: Int,
    val rightInset: Int,
    val bottomInset: Int
) : RecyclerView.ItemDecoration() {

    /**
     * A 2px divider gives a 2px bottom gap and no other insets. Without a divider every inset is
     * 0.
     */
    constructor(divider: Drawable? = null): this(
        0, 0, 0, divider?.intrinsicHeight ?: 0) {
        this.divider = divider
    }

    constructor(divider: Drawable? = null, left: Int = 0, top: Int = 0, right: Int = 0): this(
        left, top, right, divider?.intrinsicHeight ?: 0) {
        this.divider = divider
    }

    private var divider: Drawable? = null
    private val tempRect = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = leftInset
        outRect.top = topInset
        outRect.right = rightInset
        outRect.bottom = bottomInset
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        divider?.let {
            val right = parent.width
            val childCount = parent.childCount
            canvas.save()
            // Stopping at childCount - 1 leaves the last laid-out child without a divider.
            for (i in 0 until childCount - 1) {
                val child = parent.getChildAt(i)
                // A child with no adapter position (-1), such as one being removed, gets no
                // divider.
                if (parent.getChildAdapterPosition(child) < 0) continue

                parent.getDecoratedBoundsWithMargins(child, tempRect)

                // Adding translationY makes the divider follow the item while it is animated.
                val bottom = tempRect.bottom + child.translationY.roundToInt()
                val top = bottom - (divider?.intrinsicHeight ?: 0)
                // The divider starts at the left inset and runs to the parent's full width.
                it.setBounds(leftInset, top, right, bottom)
                it.draw(canvas)
            }
            canvas.restore()
        }
    }
}
