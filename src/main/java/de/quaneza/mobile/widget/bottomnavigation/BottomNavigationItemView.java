/*
 * Wraps one bottom-bar entry. It inflates the item layout against the parent without attaching it,
 * binds the icon and indicator views, and shows the item's icon. Selection and the indicator are
 * driven separately: setSelected only toggles the icon's activated state, while onSelect and
 * onDeselect scale the indicator in and out. The indicatorShown flag guards both animations, so a
 * repeated call does nothing, and it flips as soon as an animation starts.
 */
package de.quaneza.mobile.widget.bottomnavigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import de.quaneza.mobile.R;
import de.quaneza.mobile.main2.BottomItem;

import org.jetbrains.annotations.NotNull;

public class BottomNavigationItemView implements de.quaneza.mobile.widget.bottomnavigation.BottomNavigationItem {

    protected boolean indicatorShown;
    protected TintImageView icon;
    protected ImageView indicator;
    protected ViewGroup itemView;
    protected BottomItem item;

    BottomNavigationItemView(@NotNull ViewGroup parent, @NotNull BottomItem item) {
        this.item = item;
        // Passing false for attachToRoot leaves adding the view to the caller, which attaches it
        // with its own weighted layout params.
        this.itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.bottomnavigation_item, parent, false);

        this.icon = itemView.findViewById(R.id.icon);
        this.indicator = itemView.findViewById(R.id.indicator);

        icon.setImageResource(item.getIconRes());
    }

    @Override
    public View getView() {
        return itemView;
    }

    @Override
    public void setSelected(boolean selected) {
        icon.setActivated(selected);
    }

    @Override
    public void onSelect() {
        if (!indicatorShown) {
            // The view is made visible before the scale runs from 0 to 1, so the overshoot growth
            // is seen from nothing.
            indicator.setVisibility(ImageView.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                    indicator,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1)
            ).setDuration(200);
            anim.setInterpolator(new OvershootInterpolator());
            anim.start();
            // The flag is set at the start rather than at the end, so a quick onDeselect right
            // after still sees the indicator as shown.
            indicatorShown = true;
        }
    }

    @Override
    public void onDeselect() {
        if (indicatorShown) {
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                    indicator,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1, 0),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, 0)
            ).setDuration(150);
            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // If onSelect ran during this 150 ms shrink, the flag is true
                                    // again, and hiding here would blank the indicator that was
                                    // just shown.
                                    if (!indicatorShown) {
                                        indicator.setVisibility(ImageView.GONE);
                                    }
                                }
                            });
            anim.start();
            indicatorShown = false;
        }
    }

    @Override
    public BottomItem getItem() {
        return item;
    }
}
