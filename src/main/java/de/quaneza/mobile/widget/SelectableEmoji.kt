/*
 * Text view that draws its own text into an offscreen bitmap and then paints that bitmap through a
 * saturation filter while also scaling itself. setSelected starts a ValueAnimator from the current
 * progress toward 1 or 0. Each frame calls setValue to update the colour matrix, the paint filter
 * and the scale, then invalidates. At progress 0 the view is at full colour and 0.8 scale, and at
 * 1 it is at the styled saturation and full size. The bitmap and its canvas are recreated lazily
 * when the size changes, using the stale flags.
 */
package de.quaneza.mobile.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import de.quaneza.mobile.R
import kotlin.jvm.JvmOverloads

class SelectableEmoji @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), ValueAnimator.AnimatorUpdateListener {

	private var selectedState: Boolean = false

	private val colorMatrix: ColorMatrix by lazy { ColorMatrix() }
	private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }

	private var animator: ValueAnimator? = null
	private var progress: Float = 0.0f
	private var scale: Float = 1.0f
	/**
	 * Read from the first SelectableEmoji attribute; the default of 1 leaves colours unchanged
	 * when selected.
	 */
	private val saturation: Float

	private var bitmapStale: Boolean = false
	private var canvasStale: Boolean = false

	private var lastWidth = 0
	private var lastHeight = 0

	/**
	 * Reading either size getter records a size change by marking the bitmap stale.
	 */
	private val bitmapWidth: Int
		get() {
			if (lastWidth != width) {
				lastWidth = width
				bitmapStale = true
			}
			return lastWidth
		}

	private val bitmapHeight: Int
		get() {
			if (lastHeight != height) {
				lastHeight = height
				bitmapStale = true
			}
			return lastHeight
		}

	/**
	 * Rebuilt over the current bitmap whenever the bitmap getter has replaced it, and returns null
	 * when there is no bitmap.
	 */
	private var bitmapCanvas: Canvas? = null
		get() {
			if (field == null || canvasStale) {
				field = Canvas(bitmap ?: return null)
				canvasStale = false
			}
			return field
		}

	/**
	 * Both size getters are read before the check so that a change in either dimension forces a
	 * new bitmap, which in turn marks the canvas stale.
	 */
	private var bitmap: Bitmap? = null
		get() {
			val newWidth = bitmapWidth
			val newHeight = bitmapHeight
			if (field == null || bitmapStale) {
				field = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
				canvasStale = true
				bitmapStale = false
			}
			return field
		}

	init {
		val array = context.obtainStyledAttributes(attrs, R.styleable.SelectableEmoji)
		saturation = array.getFloat(0, 1f)
		array.recycle()
		// Starts unselected, so the view is drawn at 0.8 scale and full colour.
		setValue(0f)
		outlineProvider = null
		scale = 1f
	}

	private fun setValue(value: Float) {
		progress = value
		// With saturation 0.5 and value 0.5, this gives 1 - 0.5 * 0.5 = 0.75.
		colorMatrix.setSaturation(1f - (1f - saturation) * value)
		paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
		// For example, value 0.5 gives 1 - 0.5 * 0.2 = 0.9.
		scale = 1f - (1f - value) * SCALE_DELTA
		scaleX = scale
		scaleY = scale
	}

	override fun isSelected(): Boolean = selectedState

	override fun setSelected(selected: Boolean) {
		super.setSelected(selected)
		selectedState = selected
		if (selected) {
			// Lifts the selected emoji above its siblings so its larger size is drawn on top.
			translationZ = 1f
		} else {
			translationZ = 0f
		}
		animator?.cancel()
		// Starting from the current progress lets a reversal in mid-animation continue from where
		// it stopped instead of jumping.
		animator = ValueAnimator.ofFloat(progress, if (selected) 1f else 0f).apply {
			duration = ANIMATION_DURATION.toLong()
			interpolator = FastOutSlowInInterpolator()
			addUpdateListener(this@SelectableEmoji)
			start()
		}
	}

	override fun onAnimationUpdate(animation: ValueAnimator) {
		val value = animation.animatedValue as Float
		setValue(value)
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		val bitmap = this.bitmap ?: return

		// The bitmap is cleared each frame so text from the previous frame does not remain.
		bitmapCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
		// The text goes into the bitmap, not onto the screen, so that drawing the bitmap with the
		// paint applies the saturation filter.
		super.onDraw(bitmapCanvas)
		canvas.drawBitmap(bitmap, 0f, 0f, paint)
	}

	companion object {

		private const val ANIMATION_DURATION = 500
		private const val SCALE_DELTA = 0.2f
	}
}
