/*
 * Sizes a FrameLayout so one side follows the other by a width-to-height ratio. The constructor
 * reads the ratio and the mode from XML attributes, and setAspectRatio can change the ratio later.
 * onMeasure turns the derived side into an EXACTLY spec before the normal frame measuring runs. A
 * ratio of zero or less leaves measuring untouched.
 */
package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.quaneza.mobile.R;

public class AspectRatioLayout extends FrameLayout {

    /**
     * These values match the integer read from the second styleable attribute. Any other value
     * makes onMeasure throw, but only while the ratio is positive.
     */
    public static final int RATIO_FROM_WIDTH = 0;
    public static final int RATIO_FROM_HEIGHT = 1;

    private static final int DEFAULT_RATIO_MODE = RATIO_FROM_WIDTH;

    private float aspectRatio;
    private int ratioMode;

    public AspectRatioLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 300 px width with ratio 1.5 in RATIO_FROM_WIDTH gives a height of exactly
        // (int)(300 / 1.5) = 200. In RATIO_FROM_HEIGHT, a 200 px height gives a width of 300. The
        // cast drops any fraction.
        if (this.aspectRatio > 0) {
            switch (ratioMode) {
                case RATIO_FROM_WIDTH:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (MeasureSpec.getSize(widthMeasureSpec) / this.aspectRatio), MeasureSpec.EXACTLY);
                    break;
                case RATIO_FROM_HEIGHT:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (MeasureSpec.getSize(heightMeasureSpec) * this.aspectRatio), MeasureSpec.EXACTLY);
                    break;
                default:
                    throw new IllegalStateException("Unknown measurement with ID " + ratioMode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Defines the aspect ratio that should be set.
     *
     * @param aspectRatio Aspect ratio, e.g. 1.2 for a 1.2:1 ratio or 0.8 for a 4:5 ratio.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // The mode has no setter and stays as read in the constructor, so only the ratio can
        // change at runtime.
        requestLayout();
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioLayout);
        // Index 0 holds the ratio, and its default of 0 turns the ratio handling off. Index 1
        // holds the mode. Once recycled, the array must not be read again.
        this.aspectRatio = a.getFloat(0, 0);
        this.ratioMode = a.getInt(1, DEFAULT_RATIO_MODE);
        a.recycle();
    }
}
