package de.quaneza.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.quaneza.mobile.R;
import de.quaneza.mobile.widget.bottomnavigation.DensityUtils;

/**
 * Layout that adjusts to window width and enables stretching children in certain width settings.
 */
public class ResponsiveDialogLayout extends FrameLayout {

    /**
     * Interface for callbacks when the mode of this view changes.
     */
    public interface OnModeChangedListener {
        void onModeChanged(boolean wide);
    }

    private int splitThreshold;
    private int verticalPadding;
    private OnModeChangedListener modeChangedListener;

    public ResponsiveDialogLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.splitThreshold = context.getResources().getDimensionPixelOffset(R.dimen.split_threshold);
        this.verticalPadding = (int) DensityUtils.dpToPx(context, 24);
    }

    /**
     * Measures the view and required child size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentPadding = 0;
        int paddingVertical = 0;
        // The comparison is strict, so a width equal to the threshold counts as narrow.
        boolean wide = width > this.splitThreshold;
        // Wide mode lets the first child wrap its height and adds vertical padding, with double on
        // top. Narrow mode fills the parent. A first child must exist.
        if (wide) {
            // Side padding limits the content width to the threshold. For example, 1000 px with a
            // 600 px threshold gives 200 px on each side.
            contentPadding = (width - this.splitThreshold) / 2;
            paddingVertical = this.verticalPadding;
        }

        // update the child layout params to use the desired height
        getChildAt(0).getLayoutParams().height = wide ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

        // update the view horizontal padding to ensure it has the desired width.
        super.setPadding(contentPadding, paddingVertical * 2, contentPadding, paddingVertical);
        // Padding is set before super.onMeasure so children are measured inside it. Any padding
        // set elsewhere is replaced on each pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The listener is called on every measure pass, not only when the mode changes, so it must
        // tolerate repeated identical calls.
        if (modeChangedListener != null) {
            this.modeChangedListener.onModeChanged(wide);
        }
    }

    public void setOnModeChangedListener(OnModeChangedListener onModeChangedListener) {
        this.modeChangedListener = onModeChangedListener;
    }
}
