package de.quaneza.mobile.support

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R

/**
 * Item decoration that draws a horizontal inset divider along the bottom of each list item.
 */
class ListDividerDecoration(context: Context, @DimenRes paddingRes: Int) : StickyHeaderDecoration() {

  private val leftInset: Int = context.resources.getDimensionPixelSize(paddingRes)

  private val rightInset: Int = context.resources.getDimensionPixelSize(R.dimen.controller_spacing_right)

  private val divider: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_list_divider)!!
  private val bounds = Rect()

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    val position = parent.getChildAdapterPosition(view)
    val adapter = parent.adapter ?: return

    // Items of view type 0 get no offset
    if (adapter.getItemViewType(position) == 0) {
      return
    }

    // Reserves exactly the divider height that onDraw() draws into at the bottom of the item. With no
    // adapter, no space is reserved.
    outRect.set(0, 0, 0, divider.intrinsicHeight)
  }

  override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    canvas.save()
    val dividerRight = parent.width - rightInset

    // The last attached child is skipped, so it never gets a divider here.
    for (index in 0 until parent.childCount - 1) {
      val child = parent.getChildAt(index)
      val position = parent.getChildAdapterPosition(child)
      val adapter = parent.adapter ?: continue
      val viewType = adapter.getItemViewType(position)

      // Items of this view type get no divider
      if (viewType == -832567834) {
        continue
      } else if (position < 0) {
        continue
      }

      // A divider is drawn only between two neighbours of the same view type.
      val nextViewType = adapter.getItemViewType(position + 1)

      if (nextViewType != viewType) {
        continue
      }

      parent.getDecoratedBoundsWithMargins(child, bounds) // adjust for anything else returned by getItemOffsets if necessary

      // The left edge is the fixed leftInset from the parent's left, not taken from the child's
      // bounds.
      val dividerLeft = leftInset
      // translationY is added so the divider follows an item while it moves. Example: bottom 200,
      // translationY 10.4 and divider height 2 give bottom 210 and top 208.
      val actionBottom = bounds.bottom + Math.round(child.translationY)
      val dividerTop = actionBottom - divider.intrinsicHeight

      divider.setBounds(dividerLeft, dividerTop, dividerRight, actionBottom)
      divider.draw(canvas)
    }

    canvas.restore()
  }

}
