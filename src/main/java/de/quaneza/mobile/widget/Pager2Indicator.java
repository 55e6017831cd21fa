/*
 * Draws one dot per ViewPager2 page in a centered row, with the current page's dot in the full
 * color and the color shifting to the next dot during scrolls. setViewPager must run before the
 * view is measured: it stores the pager and registers a callback. That callback's onPageScrolled
 * stores the position and offset, then invalidates. onMeasure derives the spacing between dot
 * centers from the width and page count, and onDraw blends the two dots involved in the scroll.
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
import androidx.viewpager2.widget.ViewPager2;


import de.quaneza.mobile.R;

/**
 * Dots indicator for viewpagers.
 */
public class Pager2Indicator extends View {

    /**
     * Upper limit in dp for the distance between dot centers, converted to pixels in the
     * constructor.
     */
    private static final int DOT_MAX_SIZE_DP = 16;

    private Paint dotPaint;
    private float dotSpacing;
    private float maxDotSize;
    /**
     * Scroll fraction from onPageScrolled, from 0 at currentPosition up to, but not including, 1
     * at the next page.
     */
    private float positionOffset;
    private int currentPosition;
    private int fullColor;
    private int emptyColor;

    private ViewPager2 viewPager;

    private ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            Pager2Indicator.this.positionOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    public Pager2Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.maxDotSize = DOT_MAX_SIZE_DP * context.getResources().getDisplayMetrics().density;
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dotPaint.setStyle(Paint.Style.FILL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerIndicator);
        // Index 1 is the full color and index 0 the empty one. A result of 0 (unset, or
        // transparent black) falls back to the color resources, so a fully transparent color
        // cannot be chosen here.
        fullColor = a.getColor(1, 0);
        emptyColor = a.getColor(0, 0);
        a.recycle();

        if (emptyColor == 0) {
            emptyColor = ContextCompat.getColor(context, R.color.onboarding_indicator_empty);
        }
        if (fullColor == 0) {
            fullColor = ContextCompat.getColor(context, R.color.onboarding_indicator_full);
        }

        // The editor preview highlights the second dot.
        if (this.isInEditMode()) {
            currentPosition = 1;
        }
    }

    /**
     * Each ARGB channel is interpolated linearly and truncated: ratio 0 returns from, ratio 1
     * returns to, and red going 255 to 0 at 0.5 gives 127.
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
        int itemCount = viewPager.getAdapter().getItemCount();
        // The division is integer, so a height of 25 gives 12. The same value serves as the
        // radius, so dots span the height and overlap when the spacing is smaller.
        float centerY = getHeight() / 2;
        // This centers the row. With width 300, spacing 32 and 4 pages, the first center is (300 -
        // 96) / 2 = 102, then 134, 166 and 198.
        float centerX = (getWidth() - this.dotSpacing * (itemCount - 1)) / 2;

        for (int i = 0; i < itemCount; i++) {
            int color = this.emptyColor;
            int nextPosition = currentPosition + 1;

            // Example: at offset 0.3 between pages 1 and 2, dot 1 sits 30% of the way from full to
            // empty, dot 2 30% of the way from empty to full, and every other dot is empty.
            if (i == currentPosition) {
                color = blendColors(fullColor, emptyColor, this.positionOffset);
            } else if (i == nextPosition) {
                color = blendColors(emptyColor, fullColor, this.positionOffset);
            }
            this.dotPaint.setColor(color);
            canvas.drawCircle(centerX, centerY, centerY, this.dotPaint);
            centerX += this.dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.viewPager == null) {
            throw new IllegalStateException("ViewPager missing. Please use setViewPager() before displaying this view");
        }

        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Integer division happens before the float store. A 300 px width with 4 pages gives 60,
        // which is then capped at maxDotSize, e.g. 32 px at density 2.
        this.dotSpacing = totalWidth / (viewPager.getAdapter().getItemCount() + 1);
        this.dotSpacing = Math.min(maxDotSize, this.dotSpacing);

        setMeasuredDimension(totalWidth, totalHeight);
    }

    public void setViewPager(ViewPager2 viewPager) {
        this.viewPager = viewPager;
        // The callback is the only channel for position updates, so without it the indicator would
        // keep its first state.
        viewPager.registerOnPageChangeCallback(pageChangeListener);
    }
}
