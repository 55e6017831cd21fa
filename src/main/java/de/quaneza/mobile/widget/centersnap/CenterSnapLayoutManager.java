/*
 * Horizontal LinearLayoutManager that centers a row which fits on screen and snaps to the item
 * under the centre once a scroll settles. The constructor registers the snapping scroll listener
 * on the parent and, if the parent implements OnLayoutCompleteListener, calls it after every
 * layout pass. Side padding is computed on each query from the first child's width and the
 * adapter's item count, so it treats every item as the width of the first. smoothScrollToPosition
 * uses a scroller whose speed depends on screen density.
 */
package de.quaneza.mobile.widget.centersnap;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterSnapLayoutManager extends LinearLayoutManager {

    private final static float snapScale = 100;

    /**
     * Stays 0 until setDefaultPadding is called.
     */
    private int defaultPadding;
    private RecyclerView recyclerView;
    private OnLayoutCompleteListener layoutCompleteListener;

    public CenterSnapLayoutManager(RecyclerView parent) {
        super(parent.getContext(), HORIZONTAL, false);

        this.recyclerView = parent;
        parent.addOnScrollListener(new CenterSnapScrollListener());

        if (parent instanceof OnLayoutCompleteListener) {
            this.layoutCompleteListener = (OnLayoutCompleteListener) parent;
        }
    }

    /**
     * True when getWidth() minus default padding on both sides exceeds the first child's width. Always
     * false when there are no children.
     */
    private boolean hasScrollableContent() {
        int childCount = getChildCount();
        if (childCount == 0) {
            return false;
        }
        int itemWidth = getChildAt(0).getWidth();
        return getWidth() - defaultPadding * 2 > itemWidth;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext()){
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return CenterSnapLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Inversely proportional to screen density: at densityDpi 400 this returns 100 /
                // 400 = 0.25, and at 200 it returns 0.5.
                return snapScale / displayMetrics.densityDpi; // this value is always positive
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public int getPaddingLeft() {
        // When all items fit, the leftover space is split evenly so the row sits centered. For
        // example, with getWidth() at 1080 and 3 items of 200 each, this returns (1080 - 600) / 2 = 240.
        if (hasScrollableContent()) {
            int itemWidth = getChildAt(0).getWidth();
            // Treats every adapter item as having the first visible child's width.
            int contentWidth = recyclerView.getAdapter().getItemCount() * itemWidth;
            // When the whole row is wider than the space inside the default padding, it scrolls
            // normally with the default padding.
            if (itemWidth == 0 || contentWidth > getWidth() - defaultPadding * 2) {
                return defaultPadding;
            }
            return (getWidth() - contentWidth) / 2;
        }
        return defaultPadding;
    }

    @Override
    public int getPaddingRight() {
        // Returning the left value keeps the row symmetric, which centering needs.
        return getPaddingLeft();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        // The superclass finishes its layout bookkeeping before the listener is told.
        super.onLayoutCompleted(state);
        if (layoutCompleteListener != null) {
            layoutCompleteListener.onLayoutComplete();
        }
    }

    @SuppressWarnings("unused")
    public void setDefaultPadding(int padding) {
        this.defaultPadding = padding;
    }

    public interface OnLayoutCompleteListener {
        void onLayoutComplete();
    }

    private class CenterSnapScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Re-centering runs only once scrolling is idle and hasScrollableContent is true.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (hasScrollableContent()) {
                    // Takes the recycler's centre point; findChildViewUnder returns null when that
                    // point falls between items, and then no snap runs.
                    int cx = recyclerView.getWidth() / 2;
                    int cy = recyclerView.getHeight() / 2;

                    View centerView = recyclerView.findChildViewUnder(cx, cy);
                    if (centerView != null) {
                        int centerPos = recyclerView.getChildAdapterPosition(centerView);

                        // Scrolling to the centred item's adapter position moves that item to the
                        // middle of the row.
                        recyclerView.smoothScrollToPosition(centerPos);
                    }
                }
            }
        }
    }
}
