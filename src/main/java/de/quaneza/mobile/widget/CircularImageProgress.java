/*
 * Draws a round-capped progress arc around an image, clockwise from the top. setProgress starts a
 * ValueAnimator from the current fraction toward value/maxValue. Each frame goes through
 * updateProgress, which stores the fraction and invalidates, so onDraw repaints the arc. onMeasure
 * makes the view a square one stroke wider than the image's measured width, and onSizeChanged
 * insets the arc bounds so the stroke stays inside the view.
 */
package de.quaneza.mobile.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import de.quaneza.mobile.widget.bottomnavigation.DensityUtils;

/**
 * Presents a progress arc around an imageview.
 */

public class CircularImageProgress extends AppCompatImageView {
    private ValueAnimator animator;
    /**
     * Fraction of a full circle. It starts at 1, so a fresh view shows a complete ring until
     * setProgress animates it.
     */
    private float progress = 1;

    private RectF arcBounds;
    private Paint arcPaint;

    public CircularImageProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        ColorStateList imageTintList = getImageTintList();

        arcBounds = new RectF();

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
        // The arc takes the image tint's default color, or white when no tint list is set.
        arcPaint.setColor(imageTintList != null ? imageTintList.getDefaultColor() : Color.WHITE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void updateProgress(ValueAnimator valueAnimator) {
        this.progress = (Float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    public boolean isAnimating() {
        return this.animator != null && this.animator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // On the canvas, 270 degrees is the top, so a progress of 0.25 sweeps 90 degrees to the
        // right side. The arc is drawn before super, so the image paints over it.
        canvas.drawArc(arcBounds, 270, this.progress * 360, false, arcPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The square is built from the width only. For example, a 48 px image with a 4 px stroke
        // becomes 52 x 52, whatever height was measured first.
        int measureSpec = MeasureSpec.makeMeasureSpec((int) (this.getMeasuredWidth() + arcPaint.getStrokeWidth()), MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The inset is 1.5 stroke widths. With a 4 px stroke in a 52 px view, the arc box runs
        // from 6 to 46 on both axes, so half the stroke falls outside the path but stays within
        // the view.
        float indention = arcPaint.getStrokeWidth() * 1.5f;
        arcBounds.set(indention, indention, w - indention, h - indention);
    }

    /**
     * Animates the progress bar for a given range and a given duration.
     */
    public void setProgress(int value, int maxValue, int duration) {
        // Cancelling keeps two animators from writing progress at once. The new animation starts
        // wherever the old one stopped.
        if (this.animator != null) {
            this.animator.cancel();
        }

        // A maxValue of 0 yields 0 instead of dividing by zero; 3 of 4 animates toward 0.75.
        float calculatedProgress = maxValue != 0 ? (float) value / (float) maxValue : 0;

        this.animator = ValueAnimator.ofFloat(this.progress, calculatedProgress);
        this.animator.setDuration(duration);
        this.animator.addUpdateListener(this::updateProgress);
        this.animator.start();
    }
}
