/*
 * Centers a percentage text and draws a round-capped progress arc around it, clockwise from the
 * top. setProgress animates from the stored fraction toward value/maxValue with the animator's
 * default duration. updateProgressText stores each animated fraction and rewrites the text, and
 * onDraw paints the arc from that fraction. onMeasure makes the view a square one stroke wider
 * than the text's measured width, and onSizeChanged insets the arc so the stroke fits.
 */
package de.quaneza.mobile.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import de.quaneza.mobile.R;
import de.quaneza.mobile.widget.bottomnavigation.DensityUtils;

public class CircularProgress extends AppCompatTextView {
    private ValueAnimator animator;
    /**
     * Fraction of a full circle. It starts empty, matching the initial "0%" text.
     */
    private float progress = 0;

    private RectF arcBounds;
    private Paint arcPaint;

    public CircularProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        arcBounds = new RectF();

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(DensityUtils.dpToPx(context, 4));
        arcPaint.setColor(ContextCompat.getColor(context, R.color.quaneza));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        setGravity(Gravity.CENTER);
        setText("0%");

        // The layout editor shows a sample 73% state, so the arc is visible in preview.
        if(this.isInEditMode()) {
            progress = 0.73f;
            setText("73%");
        }
    }

    private void updateProgressText(ValueAnimator valueAnimator) {
        this.progress = (Float) valueAnimator.getAnimatedValue();
        // The cast truncates, so 0.736 shows "73%".
        int progressPercentage = (int) (this.progress * 100);
        // No explicit invalidate follows, so the arc repaint relies on the redraw that the text
        // change causes.
        setText(progressPercentage + "%");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing starts at 270 degrees (the top) and sweeps progress * 360. The arc is painted
        // before super, so the text appears above it.
        canvas.drawArc(arcBounds, 270, this.progress * 360, false, arcPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: text measuring 100 px wide with an 8 px stroke gives a 108 x 108 square. The
        // text's own height is ignored.
        int measureSpec = MeasureSpec.makeMeasureSpec((int) (this.getMeasuredWidth() + arcPaint.getStrokeWidth()), MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The inset is 1.5 stroke widths. An 8 px stroke in a 108 px view gives an arc box from 12
        // to 96, keeping the outer half of the stroke inside.
        float indention = arcPaint.getStrokeWidth() * 1.5f;
        arcBounds.set(indention, indention, w - indention, h - indention);
    }

    /**
     * Animates the progress bar for a given range.
     */
    public void setProgress(int value, int maxValue) {
        // Cancelling the running animator stops two animators from updating the text at once. The
        // next one starts from the last shown fraction.
        if (this.animator != null) {
            this.animator.cancel();
        }
        
        // A maxValue of 0 yields 0 rather than dividing by zero; 1 of 4 animates toward 0.25.
        float calculatedProgress = maxValue != 0 ? (float) value / (float) maxValue : 0;

        this.animator = ValueAnimator.ofFloat(this.progress, calculatedProgress);
        this.animator.addUpdateListener(this::updateProgressText);
        this.animator.start();
    }
}
