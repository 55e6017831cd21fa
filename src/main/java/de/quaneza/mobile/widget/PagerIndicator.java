/*
 * Shows a dot for every page of a ViewPager in a horizontally centered row. The current dot is
 * fully colored and hands its color to the following dot as a scroll proceeds. setViewPager has to
 * be called before measuring: it keeps the pager and adds a listener whose onPageScrolled records
 * position and offset and triggers a redraw. onMeasure computes the spacing between dot centers
 * from the width and page count, and onDraw colors each dot from that state.
 */
package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;


import de.quaneza.mobile.R;

/**
 * Dots indicator for viewpagers.
 */
public class PagerIndicator extends View {
    /**
     * Largest distance between dot centers in dp. The constructor multiplies it by the display
     * density to get pixels.
     */
    private static final int DOT_MAX_SIZE_DP = 16;

    private Paint dotPaint;
    private float dotSpacing;
    private float maxDotSize;
    /**
     * Fraction scrolled from currentPosition toward the following page, 0 when settled on a page.
     */
    private float positionOffset;
    private int currentPosition;
    private int fullColor;
    private int emptyColor;

    private ViewPager viewPager;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            PagerIndicator.this.positionOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        maxDotSize = DOT_MAX_SIZE_DP * context.getResources().getDisplayMetrics().density;
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerIndicator);
        // Attribute index 1 is the full color and index 0 the empty color. A zero result, unset or
        // transparent black, is replaced by the color resource, so transparency cannot be set
        // through these attributes.
        fullColor = a.getColor(1, 0);
        emptyColor = a.getColor(0, 0);
        a.recycle();

        if (emptyColor == 0) {
            emptyColor = ContextCompat.getColor(context, R.color.onboarding_indicator_empty);
        }
        if (fullColor == 0) {
            fullColor = ContextCompat.getColor(context, R.color.onboarding_indicator_full);
        }

        // In the layout editor the second dot is shown as current.
        if (isInEditMode()) {
            currentPosition = 1;
        }
    }

    /**
     * Blends per ARGB channel with truncation: ratio 0 returns from and ratio 1 returns to, while
     * alpha from 200 to 100 at 0.25 gives 175.
     */
    public static int blendColors(int from, int to, float ratio) {
        int a = Color.alpha(from);
        int r = Color.red(from);
        int g = Color.green(from);
        int b = Color.blue(from);
        return Color.argb((int) (a + (Color.alpha(to) - a) * ratio),
                (int) (r + (Color.red(to) - r) * ratio),
                (int) (g + (Color.green(to) - g) * ratio),
                (int) (b + (Color.blue(to) - b) * ratio));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemCount = viewPager.getAdapter().getCount();
        // Integer division of the height: 30 gives 15, which is also the radius, so dots touch the
        // top and bottom and overlap if the spacing is below the height.
        float centerY = getHeight() / 2;
        // This centers the row. A width of 400, spacing 30 and 5 pages puts the first center at
        // (400 - 120) / 2 = 140, then 170, 200, 230 and 260.
        float centerX = (getWidth() - dotSpacing * (itemCount - 1)) / 2;

        for (int i = 0; i < itemCount; i++) {
            int color = emptyColor;
            int nextPosition = currentPosition + 1;

            // Only the current and next dots get blended. At offset 0.6 from page 0, dot 0 is 60%
            // of the way to empty and dot 1 60% of the way to full.
            if (i == currentPosition) {
                color = blendColors(fullColor, emptyColor, positionOffset);
            } else if (i == nextPosition) {
                color = blendColors(emptyColor, fullColor, positionOffset);
            }
            dotPaint.setColor(color);
            canvas.drawCircle(centerX, centerY, centerY, dotPaint);
            centerX += dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager missing. Please use setViewPager() before displaying this view");
        }

        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The integer division runs before assignment. A 400 px width with 5 pages gives 66, which
        // the next line limits to maxDotSize.
        dotSpacing = totalWidth / (viewPager.getAdapter().getCount() + 1);
        dotSpacing = Math.min(maxDotSize, dotSpacing);

        setMeasuredDimension(totalWidth, totalHeight);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // This listener drives every redraw after a scroll, so without it the dots keep their
        // initial state.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }
}
