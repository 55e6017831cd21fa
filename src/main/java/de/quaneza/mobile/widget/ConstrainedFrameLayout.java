/*
 * Caps the width a FrameLayout measures at a maximum read from its first styleable attribute and
 * hands that width to its children as exact. When the attribute is absent (0), it measures like a
 * plain FrameLayout.
 */
package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.quaneza.mobile.R;

/**
 * A {@link FrameLayout} that constraints the width of its child.
 */
public class ConstrainedFrameLayout extends FrameLayout {
    private int maxSize;

    public ConstrainedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ConstrainedFrameLayout);

        maxSize = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);

        int widthSpec = widthMeasureSpec;
        // Example: a 600 px maximum with 1080 px offered gives exactly 600, while 500 px offered
        // keeps the original spec and mode. Only the size is compared, so the mode is not checked
        // before capping.
        if (maxSize > 0 && size > maxSize) {
            widthSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthSpec, heightMeasureSpec);
    }
}
