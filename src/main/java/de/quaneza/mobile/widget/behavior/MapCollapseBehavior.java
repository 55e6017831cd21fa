/*
 * Moves a MapView vertically as a bottom sheet moves. It depends on NestedScrollView siblings but
 * only acts on those whose behavior is a ThreePhaseBottomSheetBehavior. It also acts only while
 * the sheet's top is at or below that behavior's checkpoint. The map is translated by half of the
 * sheet top's offset from the parent's bottom, and its bottom logo padding is set to that same
 * half distance.
 */
package de.quaneza.mobile.widget.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import androidx.core.view.ViewCompat;

import de.quaneza.mobile.main.timeline.MapView;

public class MapCollapseBehavior extends CoordinatorLayout.Behavior<MapView> {

    /**
     * Sheet top minus parent height from the last update; it is zero or negative while the sheet
     * top lies inside the parent.
     */
    private int scrollOffset = 0;

    public MapCollapseBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only when the view's layout params carry a ThreePhaseBottomSheetBehavior.
     */
    private static boolean isBottomSheetLayout(@NonNull View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            return ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof ThreePhaseBottomSheetBehavior;
        }
        return false;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, MapView child, View dependency) {
        return dependency instanceof NestedScrollView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, MapView child, View dependency) {
        if (isBottomSheetLayout(dependency)) {
            ThreePhaseBottomSheetBehavior behavior = (ThreePhaseBottomSheetBehavior) ((CoordinatorLayout.LayoutParams) (dependency.getLayoutParams())).getBehavior();
            if (behavior != null) {
                final int checkpointTop = behavior.getCheckpointTop();
                if (behavior.getPeekHeight() < 0) {
                    parent.getHeight();
                }
                // Above the checkpoint nothing is updated, so the map keeps its last translation.
                if (dependency.getTop() >= checkpointTop) {
                    int oldScrollOffset = scrollOffset;
                    scrollOffset = dependency.getTop();

                    // For example, with a parent height of 1000 and a sheet top of 600, the offset
                    // is -400.
                    scrollOffset = scrollOffset - parent.getHeight();
                    // Compares truncated halves, so a one-pixel move such as -400 to -401 (both
                    // -200) changes nothing and returns false.
                    if (oldScrollOffset / 2 != scrollOffset / 2) {
                        // For example, going from an old offset of -600 to a new one of -400: -300
                        // < -400 is false, the factor is 1, and the translation is -400 / 2 =
                        // -200.
                        ViewCompat.setTranslationY(child, (oldScrollOffset / 2 < scrollOffset ? -1 : 1) * scrollOffset / 2);
                        // The bottom padding is always the positive half distance, 200 for an
                        // offset of -400.
                        child.setLogoPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), Math.abs(scrollOffset/2));
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
