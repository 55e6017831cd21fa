/*
 * Draws a divider under each RecyclerView item whose adapter position the action accepts.
 * getItemOffsets first reserves bottom space of the divider's intrinsic height, then onDraw paints
 * the drawable into that space.
 */
package de.quaneza.scanlib.imaging

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerDecoration(
    private val divider: Drawable?,
    private val action: (Int) -> Boolean = { true }
) : RecyclerView.ItemDecoration() {
    private val bounds = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!action(parent.getChildAdapterPosition(view))) return

        outRect.bottom = divider?.intrinsicHeight ?: 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if(divider == null) return
        c.save()
        val width = parent.width
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)

            val position = parent.getChildAdapterPosition(child)
            // Negative positions, such as NO_POSITION for views without a bound adapter position,
            // are skipped.
            if (position < 0) {
                continue
            }
            if (!action(position)) continue

            parent.getDecoratedBoundsWithMargins(child, bounds)

            val left = parent.paddingStart
            val bottom = bounds.bottom
            // With bounds.bottom 200 and intrinsic height 2, the divider spans 198 to 200, from
            // paddingStart to the full parent width.
            val top = bottom - divider.intrinsicHeight
            divider.setBounds(left, top, width, bottom)
            divider.draw(c)
        }
        c.restore()
    }
}
