package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bluelinelabs.conductor.ChangeHandlerFrameLayout;

import de.quaneza.mobile.R;


/**
 * A {@link ChangeHandlerFrameLayout} that ensures that its children don't exceed a certain maximum width.
 */
public class MaxWidthFrameLayout extends ChangeHandlerFrameLayout {

    private int maxWidth;

    public MaxWidthFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthFrameLayout);
        // Without the attribute, the maximum width falls back to the split_threshold dimension.
        this.maxWidth = typedArray.getDimensionPixelOffset(0, context.getResources().getDimensionPixelOffset(R.dimen.split_threshold));
        typedArray.recycle();
    }

    /**
     * Measures the view and required child size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentPadding = 0;
        if (width > this.maxWidth) {
            // Equal side padding centres the content. For example, width 1200 with max 800 gives
            // 200 px on each side. An odd surplus loses a pixel to integer division.
            contentPadding = (width - this.maxWidth) / 2;
        }

        // update the view horizontal padding to ensure it has the desired width.
        super.setPadding(contentPadding, getPaddingTop(), contentPadding, getPaddingBottom());
        // Horizontal padding set anywhere else is overwritten on every measure pass. Top and
        // bottom padding are kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Restores the state with the help of {@link ViewStateHelper}.
     *
     * @param state View state that is passed down to children
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(ViewStateHelper.restoreState(this, state));
    }

    /**
     * Saves the state with the help of {@link ViewStateHelper}.
     */
    @Override
    @Nullable
    protected Parcelable onSaveInstanceState() {
        return ViewStateHelper.saveState(this, super.onSaveInstanceState());
    }
}
