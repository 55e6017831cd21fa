/*
 * Draws a divider drawable above each visible item except the first, and reserves space below
 * every item equal to the drawable's intrinsic height. A position predicate picks which items get
 * a divider, and the horizontal insets trim the divider's left and right ends.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.quaneza.mobile.R

/**
 * [RecyclerView.ItemDecoration] for divider drawables.
 */
class DividerItemDecoration(
    private val divider: Drawable?,
    private val paddingStart: Int = 0,
    private val paddingEnd: Int = 0,
    private val action: (Int) -> Boolean = { true }
) : RecyclerView.ItemDecoration() {

    // Padding resource ids of zero give zero pixels without a resource lookup, and the predicate
    // keeps its default, so every position qualifies.
    @JvmOverloads
    constructor(
        context: Context,
        @DrawableRes dividerRes: Int = R.drawable.ic_list_divider,
        @DimenRes paddingResStart: Int,
        @DimenRes paddingResEnd: Int = 0
    ) : this(
        ContextCompat.getDrawable(context, dividerRes),
        if (paddingResStart != 0) context.resources.getDimensionPixelSize(paddingResStart) else 0,
        if (paddingResEnd != 0) context.resources.getDimensionPixelSize(paddingResEnd) else 0
    )

    // One Rect is reused for all children in onDraw, so no Rect is allocated per item.
    private val bounds = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = divider?.intrinsicHeight ?: 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        c.save()
        val right = parent.width - paddingEnd
        val childCount: Int = parent.childCount
        for (i in 0 until childCount) {
            val child: View = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // A negative adapter position, such as a child being removed, ends the loop, so the
            // children after it get no divider either.
            if (position < 0) break
            // The first attached child is skipped, so the topmost visible item never gets a
            // divider above it.
            if (i == 0 || !action(position)) continue
            parent.getDecoratedBoundsWithMargins(child, bounds)
            val left = parent.paddingStart + paddingStart
            // Adding translationY makes the divider move with an item while it animates.
            val top: Int = bounds.top + Math.round(child.translationY)
            // The divider sits just above the child's decorated top, inside the previous item's
            // bottom offset; for example, a top of 200 and a height of 2 give vertical bounds of
            // 198 to 200.
            val bottom: Int = top - divider.intrinsicHeight
            divider.setBounds(left, bottom, right, top)
            divider.draw(c)
        }
        c.restore()
    }
}
