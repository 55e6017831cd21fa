/*
 * RecyclerView helpers for inflating item views, smooth scrolling with a snap position and
 * rendering every adapter item into one tall bitmap. renderToBitmap creates, binds, measures and
 * draws a new view holder for each position, apart from the on-screen layout. It caches each
 * item's bitmap, then stacks them top to bottom on a white canvas.
 */
package de.quaneza.mobile.deeplinks.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Inflates a layout for the RecyclerView item with current context.
 */
fun RecyclerView.Adapter<*>.inflateItem(parent: ViewGroup, @LayoutRes layoutRes: Int): View {
    // With attachToRoot false, the parent only supplies layout params and RecyclerView attaches
    // the view itself.
    return LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}

fun RecyclerView.Adapter<*>.inflateItemResource(parent: ViewGroup, layoutRes: Int): View {
    return LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}

/**
 * Smoothly scrolls to [position], snapping the target item according to [snapPreference].
 */
fun RecyclerView.scrollToPositionWithSnap(position: Int, snapPreference: Int) {
    // Only the vertical preference is overridden, so snapPreference decides where the target row
    // lands vertically.
    val smoothScroller = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return snapPreference
        }
    }
    smoothScroller.setTargetPosition(position)
    // Nothing scrolls when no layout manager is attached.
    layoutManager?.startSmoothScroll(smoothScroller)
}

/**
 * Renders the complete RecyclerView and its adapter content to a Bitmap using a Paint object,
 * it uses an LruCache to cache the bitmaps of the items.
 * The RecyclerView adapter must implement onCreateViewHolder and onBindViewHolder for this to work properly.
 */
internal fun RecyclerView.renderToBitmap(): Bitmap? {
    // The unchecked cast allows createViewHolder and onBindViewHolder to be called with plain
    // ViewHolder; a missing adapter returns null.
    @Suppress("UNCHECKED_CAST")
    val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> =
        this.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return null
    val adapterItemCount = adapter.itemCount
    // An empty adapter yields null instead of a zero-height bitmap, which createBitmap rejects.
    if (adapterItemCount == 0) return null
    var parentHeight = 0
    val paint = Paint()
    // Capacity equals the item count and each entry counts as one, so no item bitmap is evicted
    // before the second loop.
    val bitmapCache = LruCache<Int, Bitmap>(adapterItemCount)
    for (i in 0 until adapterItemCount) {
        val holder = adapter.createViewHolder(this, adapter.getItemViewType(i))
        val childView = holder.itemView
        adapter.onBindViewHolder(holder, i)

        // The width is fixed to the RecyclerView's width and the height is left unconstrained, so
        // each item takes its natural height.
        childView.measure(
            View.MeasureSpec.makeMeasureSpec(this.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val measuredWidth = childView.measuredWidth
        val measuredHeight = childView.measuredHeight
        childView.layout(0, 0, measuredWidth, measuredHeight)

        // Items that measure zero height get no bitmap and add nothing to the total height.
        val childBitmap = if (measuredHeight > 0) Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888) else null
        childBitmap?.let { childView.draw(Canvas(it)) }

        childBitmap?.let {
            bitmapCache.put(i, it)
        }
        parentHeight += measuredHeight
    }

    if (parentHeight == 0) return null
    // Here measuredWidth is the RecyclerView's own width, because the loop's local is out of
    // scope; e.g. items of 200, 0 and 150 px give a bitmap 350 px tall.
    val bitmap = Bitmap.createBitmap(measuredWidth, parentHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    var iHeight = 0f

    for (i in 0 until adapterItemCount) {
        // Zero-height items were never cached and are skipped.
        val bmp = bitmapCache.get(i) ?: continue
        canvas.drawBitmap(bmp, 0f, iHeight, paint)
        iHeight += bmp.height
        // Each item bitmap is freed once it has been copied into the result.
        bmp.recycle()
    }
    return bitmap
}
