/*
 * Shows a horizontal bar with one equally weighted item view per BottomItem, built through a
 * factory, and tracks one selected index. A tap reaches onClick, which turns the tapped child into
 * its position and passes it to selectItem with listener notification; setSelectedIndex takes the
 * same path silently. refreshSelection pushes the index to every item's activated state, while
 * setIndicatorAt and clearIndicatorAt drive the indicators separately. The index survives state
 * saving inside a Bundle that wraps the superclass state, and onMeasure caps content width at
 * 600dp by widening the side padding.
 */
package de.quaneza.mobile.widget.bottomnavigation;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import de.quaneza.mobile.analytics.AnalyticsTracker;
import de.quaneza.mobile.main.NavigationProvider;
import de.quaneza.mobile.main2.BottomItem;
import de.quaneza.mobile.main2.ItemsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BottomNavigationView extends LinearLayout implements View.OnClickListener {

    private static final int defaultDuration = 400;

    private final static String superStateKey = "super_state";
    private final static String selectedIndexKey = "selectedIndex";
    private final static Interpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
    private final static int maxContentWidth = 600;

    private final List<BottomNavigationItem> itemViews = new ArrayList<>();
    private final ItemViewFactory itemViewFactory;
    private Paint indicatorPaint;
    private int selectedIndex;
    private Map<Integer, OnLongClickListener> longClickListeners = new HashMap<>();
    private OnMenuItemClickListener menuItemListener;
    private Rect paddingRect = new Rect();

    // true while setItems is rebuilding the item views
    private boolean settingItems = false;



    @SuppressWarnings("ConstantConditions")
    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the skip-drawing flag that a ViewGroup sets by default, so this view's own onDraw
        // is called.
        setWillNotDraw(false);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStyle(Paint.Style.FILL);
        itemViewFactory = new BottomNavigationItemFactory();

        // In the layout editor, preview items are fetched with a blocking call so the bar is
        // filled at once.
        if (isInEditMode()) {
            setItems((List) new NavigationProvider().observeNavItems(ItemsProvider.ItemType.TYPE_NORMAL).blockingGet());
        }

        // selectedIndex starts at 0; with no children yet this loop does nothing.
        refreshSelection();
    }

    private void selectItem(int newIndex, boolean notifyListener) {
        // A call during setItems is only recorded; selection still goes ahead.
        if (settingItems) {
            AnalyticsTracker.getInstance(getContext()).recordException(new ReentrantSetItemsException());
        }
        // An index at or past the item count is recorded as an exception and ignored, with no
        // listener call.
        if (newIndex >= itemViews.size()) {
            AnalyticsTracker.getInstance(getContext()).recordException(new IndexOutOfBoundsException());
            return;
        }
        // Tapping the current item fires only the reselect callback and leaves the item views
        // untouched.
        if (newIndex == selectedIndex) {
            if (notifyListener && menuItemListener != null) {
                menuItemListener.onItemReselected();
            }
            return;
        }

        // A disabled item does not take the selection, but the listener below is still told of it.
        if (itemViews.get(newIndex).getItem().isEnabled()) {
            selectedIndex = newIndex;
            refreshSelection();
        }

        if (notifyListener && menuItemListener != null) {
            menuItemListener.onItemSelected(newIndex, itemViews.get(newIndex).getItem());
        }
    }

    private void refreshSelection() {
        // Counting children while indexing itemViews works because setItems adds each view to
        // both, in the same order.
        for (int i = 0; i < getChildCount(); i++) {
            itemViews.get(i).setSelected(i == selectedIndex);
        }
    }

    public void clearIndicatorAt(int positionIndex) {
        itemViews.get(positionIndex).onDeselect();
    }

    public BottomNavigationItem getItemViewAt(int index) {
        return itemViews.get(index);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public BottomItem getSelectedItem() {
        // Returns null when no item sits at the index, such as before setItems while selectedIndex
        // is still 0.
        if (selectedIndex < 0 || selectedIndex >= itemViews.size()) {
            return null;
        }
        return itemViews.get(selectedIndex).getItem();
    }

    @Override
    public void onClick(View view) {
        // The child index equals the item's position because setItems adds children in list order.
        int index = indexOfChild(view);
        selectItem(index, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2 with no base padding: a 1600px spec is 800dp, so extraSpace is (800
        // - 600) / 2 = 100dp, which is 200px per side, leaving 1200px (600dp) for the items.
        int fullWidth = MeasureSpec.getSize(widthMeasureSpec);
        int width = fullWidth - paddingRect.left - paddingRect.right;
        float dpWidth = DensityUtils.pxToDp(getContext(), width);
        int extraSpace = 0;
        if (dpWidth > maxContentWidth) {
            extraSpace = (int) DensityUtils.dpToPx(getContext(), (dpWidth - maxContentWidth) / 2f);
        }
        // Padding is set before super.onMeasure so the children are measured inside it; vertical
        // padding is always forced to 0.
        setPadding(paddingRect.left + extraSpace, 0, paddingRect.right + extraSpace, 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superParcelable = bundle.getParcelable(superStateKey);
            // The restored index is applied at once; if items are set later, setItems applies it
            // again through refreshSelection.
            selectedIndex = bundle.getInt(selectedIndexKey);
            refreshSelection();
            state = superParcelable;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under its own key so onRestoreInstanceState can unwrap it
        // and pass it on.
        bundle.putParcelable(superStateKey, super.onSaveInstanceState());
        bundle.putInt(selectedIndexKey, selectedIndex);
        return bundle;
    }

    public void setIndicatorAt(int positionIndex) {
        itemViews.get(positionIndex).onSelect();
    }

    public void setItems(@NotNull List<BottomItem> items) {
        if (settingItems) {
            AnalyticsTracker.getInstance(getContext()).recordException(new ReentrantSetItemsException());
        }

        settingItems = true;

        // Both the view list and the children are emptied so that positions in each keep matching.
        if (!itemViews.isEmpty()) {
            itemViews.clear();
        }
        removeAllViews();

        for (int i = 0; i < items.size(); i++) {
            BottomItem model = items.get(i);
            BottomNavigationItem item = itemViewFactory.create(this, model);

            item.getView().setOnClickListener(this);
            // Long-click listeners are looked up by position here, so one registered after
            // setItems takes effect only on the next setItems.
            OnLongClickListener longClickListener = longClickListeners.get(i);
            if (longClickListener != null) {
                item.getView().setOnLongClickListener(longClickListener);
            }
            itemViews.add(item);
            // A width of 0 with weight 1 splits the bar's width equally among all items.
            LinearLayout.LayoutParams itemParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            itemParams.weight = 1f;
            addView(item.getView(), itemParams);
        }
        // selectedIndex is kept across rebuilds; if the new list is shorter than the index, no
        // item shows as active.
        refreshSelection();

        settingItems = false;
    }

    public void setOnLongClickListener(int index, OnLongClickListener longClickListener) {
        longClickListeners.put(index, longClickListener);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemListener = listener;
    }

    public void setSelectedIndex(int index) {
        selectItem(index, false);
    }

    public interface OnMenuItemClickListener {
        void onItemSelected(int index, BottomItem item);
        void onItemReselected();
    }

    public interface ItemViewFactory {
        BottomNavigationItem create(@NotNull ViewGroup parent, @NotNull BottomItem item);
    }

    /**
     * Only ever recorded through the analytics tracker, never thrown.
     */
    public static class ReentrantSetItemsException extends Exception {}
}
