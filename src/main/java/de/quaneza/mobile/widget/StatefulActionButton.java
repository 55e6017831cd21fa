package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import de.quaneza.mobile.R;

/**
 * An action button that can show a loading state.
 */
public class StatefulActionButton extends FrameLayout {

    private static final int DEFAULT_ICON = de.quaneza.mobile.R.drawable.ic_arrow_fwd;

    private ImageView actionButton;
    private ProgressBar progressBar;

    private boolean loading;
    private boolean enabled = true;

    private StateListener stateListener;

    private Drawable icon;

    /**
     * Creates a new StatefulActionButton with the given parameters.
     *
     * @param context The context the view is running in.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public StatefulActionButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        LayoutInflater.from(context).inflate(R.layout.stateful_action_button, this, true);
        actionButton = findViewById(R.id.action_button);
        progressBar = findViewById(R.id.progress_bar);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.STATEFUL_ACTION_BUTTON);
        // Attribute indices: 0 disabled background, 1 background color, 2 icon, 3 icon tint.
        // Transparent doubles as "not set", so an explicitly transparent color counts as absent.
        int backgroundColor = a.getColor(1, Color.TRANSPARENT);
        icon = a.getDrawable(2);
        if (icon == null) {
            icon = context.getDrawable(DEFAULT_ICON);
        }

        int iconTintColor = a.getColor(3, Color.TRANSPARENT);
        if (iconTintColor != Color.TRANSPARENT) {
            icon.setTint(iconTintColor);
        }

        // The state background is built only when a background color is given. Otherwise the
        // inflated layout's background stays.
        if (backgroundColor != Color.TRANSPARENT) {
            StateListDrawable stateListDrawable = new StateListDrawable();

            Drawable bg = a.getDrawable(0);
            if (bg == null) {
                bg = getResources().getDrawable(de.quaneza.mobile.R.drawable.ic_circle_bg_grey);
            }
            // A StateListDrawable uses the first entry whose states match. The disabled entry must
            // therefore come before the empty set, which matches every state.
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, bg);


            bg = getResources().getDrawable(de.quaneza.mobile.R.drawable.ic_circle_bg_blue);
            // SRC_ATOP recolors only the circle's opaque pixels, so its shape is kept.
            bg.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
            stateListDrawable.addState(new int[]{}, bg);

            actionButton.setBackground(stateListDrawable);

        }
        a.recycle();

        // Applies the initial state (enabled, not loading), so the icon shows and the progress bar
        // is hidden from the start.
        updateState();
    }

    private void updateState() {
        // The frame takes clicks only when enabled and not loading. The inner button follows only
        // the enabled flag, so loading keeps the normal background rather than the disabled one.
        super.setEnabled(enabled && !loading);
        setClickable(!loading);
        actionButton.setEnabled(enabled);
        actionButton.setImageDrawable(loading ? null : icon);
        progressBar.setVisibility(loading ? VISIBLE : INVISIBLE);

        // The listener is notified on every call, even if nothing changed.
        if (stateListener != null) {
            stateListener.onStateChanged(enabled, loading);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The requested value is kept apart from the view's actual enabled state, which loading
        // overrides.
        this.enabled = enabled;
        updateState();
    }

    /**
     * Sets the loading state of the view. While loading, the progress bar is visible, the icon is
     * hidden and clicks are disabled.
     *
     * @param loading The new loading state.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        updateState();
    }

    /**
     * Sets the listener for view state change.
     *
     * @param stateListener {@link StateListener}
     */
    public void setStateListner(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Listener notified when the view's {@code enabled/loading} state is updated.
     */
    public interface StateListener {
        void onStateChanged(boolean enable, boolean loading);
    }
}
