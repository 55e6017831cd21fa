package de.quaneza.scanlib.gallery.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.scanlib.R

/**
 * Gallery shown as a grid whose column count follows the available width.
 * It can scroll to a position and highlight an item afterwards.
 */
class GalleryRecyclerView
@JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0)
    : RecyclerView(context, attrs, defStyle) {

    private var gridLayoutManager: GridLayoutManager
    private var columnWidthPx: Float

    init {
        // The span count starts at 1 and is set from the real width in onSizeChanged.
        gridLayoutManager = GridLayoutManager(context, 1)
        columnWidthPx = context.resources.getDimension(R.dimen.gallery_column_width)
        layoutManager = gridLayoutManager
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val viewWidth = w - paddingStart - paddingEnd
        // For example, 1000 px of usable width with 190 px columns gives 5.26, so 5 columns. The
        // floor of 1 covers widths smaller than one column, including negative widths when padding
        // exceeds the view.
        val numColumns = Math.max(1f, viewWidth.toFloat() / columnWidthPx)
        gridLayoutManager.spanCount = numColumns.toInt()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    private var pendingHighlightPosition: Int? = null

    /**
     * After 300 ms, if the list can still scroll down, scrolls to the [scrollPosition] position.
     * When the scrolling has stopped and [onScrollStateChanged] is called, the view holder at the
     * [highlightPosition] item is highlighted.
     */
    fun scrollToAndHighlight(scrollPosition: Int, highlightPosition: Int) {
        val view = this
        // The delayed block runs on the main thread, so it may touch the view and
        // pendingHighlightPosition.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // When the list cannot scroll down, nothing is queued and no highlight happens.
                if (view.canScrollVertically(1)) {
                    view.smoothScrollToPosition(scrollPosition)
                    pendingHighlightPosition = highlightPosition
                }
            },
            300)
    }

    /**
     * Checks if scrolling is finished. When scrolling finished, highlights the view at the
     * [pendingHighlightPosition].
     */
    override fun onScrollStateChanged(newState: Int) {
        super.onScrollStateChanged(newState)
        val highlightPosition = pendingHighlightPosition
        if (highlightPosition != null && newState == SCROLL_STATE_IDLE) {
            // The value is cleared before the checks below, so each request gets at most one
            // highlight attempt, even when it ends early.
            pendingHighlightPosition = null  // reset
            // Highlight item
            if (highlightPosition == RecyclerView.NO_POSITION) return
            val vh = findViewHolderForAdapterPosition(highlightPosition)
            // When no holder is returned for the position, the highlight is dropped.
            val holderView = vh?.itemView ?: return

            // The pressed state is switched off again 20 ms later, giving a short flash of the
            // pressed look.
            holderView.isPressed = true;
            holderView.postOnAnimationDelayed({ holderView.isPressed = false }, 20);
        }
    }

    private companion object {
        const val DEFAULT_COLUMN_WIDTH = 190f
    }

}
