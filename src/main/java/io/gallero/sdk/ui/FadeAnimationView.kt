/*
 * Draws a black rectangle over the whole view, with its opacity driven by one shared ValueAnimator
 * that moves a progress value between 0 and 100. fadeIn and fadeOut post their work to the view's
 * queue, then reconfigure and start that animator. Its update listener stores the progress and
 * requests a redraw, and onDraw turns progress into paint alpha. Measure and layout keep the
 * rectangle sized to the view.
 */
package io.gallero.sdk.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import lib.sdk.core.ui.R

class FadeAnimationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Holds progress from 0 to MAX_PROGRESS and is written only by the animator listener; at 0
     * nothing is drawn.
     */
    private var currentAlpha = 0
    /**
     * Width and height are still 0 during construction, so this starts empty until onMeasure or
     * onLayout resizes it.
     */
    private var bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
    private val bounceInterpolator: BounceInterpolator = BounceInterpolator()
    private val linearInterpolator: LinearInterpolator = LinearInterpolator()

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
    }

    var useBounceInterpolator: Boolean = false

    fun fadeIn() {
        post {
            // A fade-in that is already running is left alone, so repeated calls don't restart it
            // from 0.
            if (!progressAnimator.isRunning) {
                progressAnimator.duration = if (useBounceInterpolator) BOUNCE_FADE_DURATION else SHORT_FADE_DURATION
                progressAnimator.setIntValues(0, MAX_PROGRESS)
                progressAnimator.interpolator = if (useBounceInterpolator) bounceInterpolator else linearInterpolator
                progressAnimator.start()
            }
        }
    }

    fun fadeOut() {
        post {
            // Cancelling first stops a fade-in at its current progress, and the fade-out starts
            // from there, for example from 40 down to 0 over 100 ms. If progress is 0, the view
            // only redraws.
            progressAnimator.cancel()
            if (currentAlpha > 0) {
                progressAnimator.duration = FADE_OUT_DURATION
                progressAnimator.interpolator = linearInterpolator
                progressAnimator.setIntValues(currentAlpha, 0)
                progressAnimator.start()
            }
            invalidate()
        }
    }

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.FadeAnimationView, 0, 0)
        try {
            // The attribute defaults to true, so it replaces the field's false initializer
            // whenever no value is set in XML.
            useBounceInterpolator = attributes.getBoolean(R.styleable.FadeAnimationView_useBounceInterpolator, true)
        } finally {
            attributes.recycle()
        }
    }

    /**
     * The initial value from ofInt is replaced by setIntValues before every start in fadeIn and
     * fadeOut.
     */
    private val progressAnimator = ValueAnimator.ofInt(MAX_PROGRESS).apply {
        addUpdateListener { animation ->
            if (visibility == VISIBLE) {
                currentAlpha = animation.animatedValue as Int
                invalidate()
            }
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        progressAnimator.cancel()
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (currentAlpha > 0) {
            // Progress is scaled to at most MAX_ALPHA out of 255. For example, progress 50 gives
            // 150*50/100 = 75, so the overlay never becomes fully opaque.
            paint.alpha = (MAX_ALPHA * currentAlpha)/MAX_PROGRESS
            canvas.drawRect(bounds, paint)
        }
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
    }

    companion object {
        const val MAX_ALPHA = 150

        const val SHORT_FADE_DURATION = 500L

        const val BOUNCE_FADE_DURATION = 3000L

        const val FADE_OUT_DURATION = 100L

        const val MAX_PROGRESS = 100
    }

    constructor(context: Context) : this(context, null)
}
