/*
 * Arranges exactly three ViewGroup children (master, detail and bottom) either side by side or
 * stacked at full width. The mode depends on whether the offered width exceeds the split_threshold
 * dimension. onMeasure caches the children on first use, updates the mode, sizes the children and
 * adjusts backgrounds and elevation. onLayout then places them, starting the detail and bottom
 * views after the master column when side by side. As a controller change listener it counts
 * running transitions and intercepts touches while any are pending.
 */
package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;


import de.quaneza.mobile.R;
import de.quaneza.mobile.widget.bottomnavigation.DensityUtils;

/**
 * Adaptive layout that renders an item either as master or as detail view, depending on the width of the parent.
 * <p>
 * It also implements the {@link ControllerChangeHandler.ControllerChangeListener} as well as the intercept functionality for transitions.
 */

public class MasterDetailLayout extends ViewGroup implements ControllerChangeHandler.ControllerChangeListener {

    /**
     * Callback interface that gets called when one of the modes changes.
     */
    public interface OnSplitModeChangedListener {
        void onSplitModeChanged(boolean sideBySide);
    }

    /**
     * When side by side, the master column gets 42% of the width: at 1000 px that is 420 px for
     * the master and 580 px for the detail.
     */
    private static final float MASTER_WIDTH_RATIO = .42f;

    private static final int DEFAULT_STATE = 0;

    private float elevation;
    private int masterBackgroundColor;
    private int bottomBarHeight;
    private int splitThreshold;
    /**
     * Raised on each change start and lowered on completion. Any positive count makes
     * onInterceptTouchEvent take the touches, so children receive none mid-transition.
     */
    private int pendingTransitions;
    private boolean sideBySide;

    private ViewGroup bottomView;
    private ViewGroup masterView;
    private ViewGroup detailView;

    OnSplitModeChangedListener splitModeListener;

    public MasterDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        splitThreshold = context.getResources().getDimensionPixelSize(R.dimen.split_threshold);
        elevation = DensityUtils.dpToPx(context, 0);
        bottomBarHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MasterDetailLayout);
        // Attribute index 0 gives the master color, white by default. It is painted on the master
        // when side by side and on the detail children when stacked.
        masterBackgroundColor = a.getColor(0, Color.WHITE);
        a.recycle();
    }

    private void setSideBySide(boolean sideBySide) {
        // The listener fires only on a real change, so repeated measure passes at the same width
        // do not notify again.
        if (sideBySide != this.sideBySide) {
            this.sideBySide = sideBySide;
            if (this.splitModeListener != null) {
                this.splitModeListener.onSplitModeChanged(this.sideBySide);
            }
        }
    }

    /*****************************************
     * Transition handling
     *****************************************/

    @Override
    public void onChangeStarted(@Nullable Controller to, @Nullable Controller from, boolean isPush, @NonNull ViewGroup container, @NonNull ControllerChangeHandler handler) {
        pendingTransitions++;
    }

    @Override
    public void onChangeCompleted(@Nullable Controller to, @Nullable Controller from, boolean isPush,
                  @NonNull ViewGroup container, @NonNull ControllerChangeHandler handler) {
        pendingTransitions--;
    }

    /**
     * Checks whether the detail view is collapsed, i.e. empty, or the views are displayed side by side.
     *
     * @return {@code true} when the detail view is empty or the views are side by side, {@code false} otherwise.
     */
    public boolean isDetailCollapsed() {
        // Since && binds tighter than ||, this reads as (detail present and empty) or sideBySide.
        // Before the first measure the detail field is null, so only the side-by-side flag
        // decides.
        return this.detailView != null && this.detailView.getChildCount() <= 0 || isSideBySide();
    }

    /**
     * Returns the side by side mode.
     *
     * @return {@code true} when the views are displayed side by side, or {@code false} when they are both fullscreen.
     */
    public boolean isSideBySide() {
        return this.sideBySide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the touch stream to this layout instead of its children.
        return pendingTransitions > 0 || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This relies on onMeasure having run first, which fills in the three child fields and
        // their measured sizes.
        int masterWidth = this.masterView.getMeasuredWidth();
        int detailStartOffset = this.sideBySide ? masterWidth : 0;

        this.masterView.layout(0, 0, masterWidth, this.masterView.getMeasuredHeight());
        // Detail and bottom get the same rectangle, from the master's right edge (or 0 when
        // stacked) to r. The bottom view uses the detail view's measured height.
        this.detailView.layout(detailStartOffset, 0, r, this.detailView.getMeasuredHeight());
        this.bottomView.layout(detailStartOffset, 0, r, this.detailView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The count is checked on every pass, so adding or removing a child makes measuring throw.
        if (getChildCount() != 3) {
            throw new IllegalStateException("This layout holds exactly three views");
        }

        // Children are cached once and never re-read, so replacing a child later is not noticed.
        // Each child must be a ViewGroup, or the cast throws.
        if (this.masterView == null) {
            this.masterView = (ViewGroup) getChildAt(0);
        }
        if (this.detailView == null) {
            this.detailView = (ViewGroup) getChildAt(1);
        }
        if (this.bottomView == null) {
            this.bottomView = (ViewGroup) getChildAt(2);
        }

        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The comparison is strict, so a width equal to the threshold stays stacked.
        setSideBySide(totalWidth > splitThreshold);

        // Example with a 600 px threshold, 800 px height and 56 px bar: at 1000 px wide, the
        // master is 420x744 and detail and bottom are 580x744. At 500 px wide, the master is
        // 500x744 and the others are 500x800.
        int masterWidth = this.sideBySide ? (int) (totalWidth * MASTER_WIDTH_RATIO) : totalWidth;
        int detailWidth = this.sideBySide ? totalWidth - masterWidth : totalWidth;
        int detailHeight = this.sideBySide ? totalHeight - bottomBarHeight : totalHeight;

        this.masterView.measure(MeasureSpec.makeMeasureSpec(masterWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight - bottomBarHeight, MeasureSpec.EXACTLY));
        this.detailView.measure(MeasureSpec.makeMeasureSpec(detailWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(detailHeight, MeasureSpec.EXACTLY));
        this.bottomView.measure(MeasureSpec.makeMeasureSpec(detailWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(detailHeight, MeasureSpec.EXACTLY));

        // Color 0 is fully transparent, so the master has no background when stacked.
        this.masterView.setBackgroundColor(this.sideBySide ? masterBackgroundColor : 0);
        ViewCompat.setElevation(this.masterView, this.sideBySide ? elevation : 0);

        int scrollableContentChildCount = this.detailView.getChildCount();
        if (scrollableContentChildCount > 0) {
            for (int i = 0; i < scrollableContentChildCount; i++) {
                View child = this.detailView.getChildAt(i);
                // Children tagged with the string "dont_override_background" keep their own
                // background. The others get the master color when stacked and a transparent
                // background when side by side.
                if (child.getTag() == null || !child.getTag().equals("dont_override_background")) {
                    child.setBackgroundColor(!this.sideBySide ? masterBackgroundColor : 0);
                }
            }
        }

        // The bottom view fills the detail area only when side by side and the detail holds no
        // children.
        this.bottomView.setVisibility(isSideBySide() && scrollableContentChildCount == 0 ? VISIBLE : GONE);
        setMeasuredDimension(totalWidth, totalHeight);
    }

    /**
     * Replaces the bottom_bar_height value with the given height, which is subtracted from the
     * master height and, when side by side, from the detail and bottom heights. It then triggers a
     * new measure pass.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomBarHeight = bottomPadding;
        requestLayout();
    }

    public void setOnSplitModeChangedListener(OnSplitModeChangedListener listener) {
        this.splitModeListener = listener;
    }
}
