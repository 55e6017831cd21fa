/*
 * Draws a round shutter control with two looks that are never shown together. The auto layout has
 * two images that rotate in opposite directions, and the manual layout has a single image. The
 * constructor inflates the layout and applies colour, drawable and mode values from XML
 * attributes. It then builds two endless rotation animators but does not start them. switchToAuto
 * and switchToManual change the visible layout and start or cancel the rotation. Detaching from
 * the window remembers whether the rotation was running so that reattaching can resume it.
 */
package io.gallero.sdk.ui.camera

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi
import app.sdk.core.ui.R

class ShutterButton(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    enum class ShutterMode(val attrValue: Int) {
        Auto(0),
        Manual(1)
    }

    companion object {
        /**
         * Durations in milliseconds for one full turn.
         */
        private const val outerRotationDuration = 3600
        private const val innerRotationDuration = 2500
        private val defaultMode = ShutterMode.Auto
    }

    /**
     * Set from the XML mode attribute in the constructor and by the switch methods. It decides the
     * visible layout and whether rotation resumes on attach.
     */
    private var mode: ShutterMode = defaultMode
    private val autoOuterImage: ImageView
    private val autoInnerImage: ImageView
    private val manualImage: ImageView
    private val autoButton: View
    private val manualButton: View

    private val innerRotator: ObjectAnimator
    private val outerRotator: ObjectAnimator
    /**
     * True only between a detach during which a rotator was running and the next attach.
     */
    private var restartOnAttach = false

    init {
        LayoutInflater.from(context).inflate(R.layout.shutter_button, this, true)

        autoOuterImage = findViewById(R.id.take_picture_auto_outer)
        autoInnerImage = findViewById(R.id.take_picture_auto_inner)
        manualImage = findViewById(R.id.take_picture_manual)
        autoButton = findViewById(R.id.takePictureAutoBtn)
        manualButton = findViewById(R.id.takePictureManualBtn)

        val typedArray =
            context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ShutterButton,
                0,
                0
            )

        try {
            typedArray.getDrawable(R.styleable.ShutterButton_manualButtonDrawable)?.let {
                setManualButtonDrawable(it)
            }

            // A colour of 0 (unset, or fully transparent) is skipped, so the layout's own colour
            // remains.
            typedArray
                .getColor(R.styleable.ShutterButton_manualOuterColor, 0)
                .takeIf { it != 0 }
                ?.let { setShutterButtonManualOuterColor(it) }

            typedArray
                .getColor(R.styleable.ShutterButton_manualInnerColor, 0)
                .takeIf { it != 0 }
                ?.let { setShutterButtonManualInnerColor(it) }

            typedArray
                .getColor(R.styleable.ShutterButton_autoOuterColor, 0)
                .takeIf { it != 0 }
                ?.let { setShutterButtonAutoOuterColor(it) }

            typedArray
                .getColor(R.styleable.ShutterButton_autoInnerColor, 0)
                .takeIf { it != 0 }
                ?.let { setShutterButtonAutoInnerColor(it) }

            // An attribute value that matches no ShutterMode falls back to Auto.
            mode =
                typedArray.getInt(R.styleable.ShutterButton_mode, defaultMode.attrValue).let { value
                    ->
                    ShutterMode.values().find { it.attrValue == value }
                        ?: defaultMode
                }

            updateButtonVisibility()
        } finally {
            typedArray.recycle()
        }

        // The inner image turns 0→360 in 2.5 s and the outer one turns 360→0 in 3.6 s. The
        // different directions and speeds make the two rings visibly counter-rotate. The linear
        // interpolator keeps the speed constant across restarts.
        innerRotator =
            ObjectAnimator.ofFloat(autoInnerImage, "rotation", 0f, 360f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                duration = innerRotationDuration.toLong()
                interpolator = LinearInterpolator()
            }

        outerRotator =
            ObjectAnimator.ofFloat(autoOuterImage, "rotation", 360f, 0f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                duration = outerRotationDuration.toLong()
                interpolator = LinearInterpolator()
            }
    }

    private fun startAnimations() {
        innerRotator.start()
        outerRotator.start()
    }

    private fun stopAnimations() {
        innerRotator.cancel()
        outerRotator.cancel()
    }

    private fun updateButtonVisibility() {
        when (mode) {
            ShutterMode.Auto -> {
                manualButton.visibility = View.GONE
                autoButton.visibility = View.VISIBLE
            }
            ShutterMode.Manual -> {
                manualButton.visibility = View.VISIBLE
                autoButton.visibility = View.GONE
            }
        }
    }

    fun switchToAuto() {
        mode = ShutterMode.Auto
        updateButtonVisibility()
        // Rotation starts only here or on reattach, so a button inflated in auto mode stays still
        // until one of these happens.
        startAnimations()
    }

    fun switchToManual() {
        mode = ShutterMode.Manual
        updateButtonVisibility()
        stopAnimations()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Resumes only if rotation was running at detach and the button is still in auto mode. A
        // switch to manual while detached keeps it still.
        if (restartOnAttach && mode == ShutterMode.Auto) {
            startAnimations()
        }
        restartOnAttach = false
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // This is recorded before cancelling, since isRunning is false afterwards.
        restartOnAttach = innerRotator.isRunning || outerRotator.isRunning
        if (innerRotator.isRunning) {
            innerRotator.cancel()
        }

        if (outerRotator.isRunning) {
            outerRotator.cancel()
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    inner class ShutterOutline(var width: Int, var height: Int) : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setOval(0, 0, width, height)
        }
    }

    /**
     * Keeps an oval outline sized to the view, reusing an existing ShutterOutline and updating its
     * bounds rather than allocating a new one.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (outlineProvider == null || outlineProvider !is ShutterOutline) {
                outlineProvider = ShutterOutline(w, h)
            }
            (outlineProvider as ShutterOutline).width = w
            (outlineProvider as ShutterOutline).height = h
        }

    }

    fun setManualButtonDrawable(drawable: Drawable) {
        manualImage.setImageDrawable(drawable)
    }

    /**
     * Tints both rotating images with the same colour.
     */
    fun setShutterButtonAutoInnerColor(@ColorInt color: Int) {
        autoOuterImage.setColorFilter(color)
        autoInnerImage.setColorFilter(color)
    }

    /**
     * mutate() gives this view its own copy of the background state, so changing the colour does
     * not affect other views sharing the drawable. The background must be a GradientDrawable, or
     * the cast throws.
     */
    fun setShutterButtonAutoOuterColor(@ColorInt color: Int) {
        ((autoButton.background as GradientDrawable).mutate() as GradientDrawable).setColor(color)
    }

    fun setShutterButtonManualInnerColor(@ColorInt color: Int) {
        manualImage.setColorFilter(color)
    }

    fun setShutterButtonManualOuterColor(@ColorInt color: Int) {
        ((manualButton.background as GradientDrawable).mutate() as GradientDrawable).setColor(color)
    }
}
