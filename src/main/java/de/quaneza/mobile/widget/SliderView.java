/*
 * Lays out its items with a CenterSnapLayoutManager created in the constructor and handed this
 * view. The manager's default padding comes from the SLIDER_VIEW styled attribute at index 0, or
 * from 16dp converted to pixels when that attribute is unset. Each onLayoutComplete call is
 * relayed to the listener given through setLayoutCompletedListener.
 */
package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.quaneza.mobile.R;
import de.quaneza.mobile.widget.bottomnavigation.DensityUtils;
import de.quaneza.mobile.widget.centersnap.CenterSnapLayoutManager;

public class SliderView extends RecyclerView implements CenterSnapLayoutManager.OnLayoutCompleteListener {

    /**
     * Receiver of relayed layout-complete calls; while null, onLayoutComplete does nothing.
     */
    private CenterSnapLayoutManager.OnLayoutCompleteListener layoutCompletedListener;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SLIDER_VIEW);

        CenterSnapLayoutManager layoutManager = new CenterSnapLayoutManager(this);
        // The fallback is rounded to whole pixels, so at a density of 2.0 the 16dp default becomes
        // 32 pixels.
        int defaultPadding = a.getDimensionPixelSize(0, Math.round(DensityUtils.dpToPx(context, 16.0F)));
        layoutManager.setDefaultPadding(defaultPadding);
        setLayoutManager(layoutManager);

        // Recycled only after every attribute has been read, because the TypedArray must not be
        // used afterwards.
        a.recycle();
    }

    @Override
    public void onLayoutComplete() {
        if (layoutCompletedListener != null) {
            layoutCompletedListener.onLayoutComplete();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setLayoutCompletedListener(CenterSnapLayoutManager.OnLayoutCompleteListener layoutCompletedListener) {
        this.layoutCompletedListener = layoutCompletedListener;
    }
}
