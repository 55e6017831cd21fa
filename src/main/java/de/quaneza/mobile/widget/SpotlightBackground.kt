/*
 * Dimming overlay view. fadeIn adds it to a container and animates the dim paint's alpha from 0 up
 * to the alpha of the spotlight_dim_color colour. fadeOut animates the alpha back to 0 and then
 * removes the view from its parent. On each draw, the optional SpotlightProvider draws first and
 * the whole canvas is then filled with the dim paint. The provider is set through
 * setSpotlightTarget and is cleared only when the exit animation is cancelled.
 */
package de.quaneza.mobile.widget

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import de.quaneza.mobile.R

class SpotlightBackground(context: Context) : View(context) {

	interface SpotlightProvider {

		val targetView: View
		fun draw(canvas: Canvas)
	}

	private val dimPaint = Paint()
	private var spotlightProvider: SpotlightProvider? = null
	/**
	 * The resource colour's own alpha becomes the fully faded-in level; for example, alpha 0x99
	 * gives 153.
	 */
	private val targetAlpha: Int
	private var enterAnimator: Animator? = null
	private var exitAnimator: Animator? = null

	init {
		dimPaint.color = ContextCompat.getColor(context, R.color.spotlight_dim_color)
		targetAlpha = dimPaint.alpha
	}

	fun fadeIn(container: ViewGroup) {
		container.addView(this)
		val alphaHolder = PropertyValuesHolder.ofInt(ALPHA_PROPERTY, 0, targetAlpha)
		ValueAnimator().apply {
			setValues(alphaHolder)
			duration = ANIMATION_DURATION
			addUpdateListener { animator ->
				dimPaint.alpha = animator.getAnimatedValue(ALPHA_PROPERTY) as Int
				invalidate()
			}
			start()
			enterAnimator = this
		}
	}

	fun fadeOut() {
		val alphaHolder = PropertyValuesHolder.ofInt(ALPHA_PROPERTY, targetAlpha, 0)

		// The exit animation always starts from targetAlpha, not from whatever alpha the cancelled
		// enter animation had reached.
		enterAnimator?.cancel()
		val animator = ValueAnimator()
		animator.setValues(alphaHolder)
		animator.duration = ANIMATION_DURATION
		animator.addUpdateListener { anim ->
			dimPaint.alpha = anim.getAnimatedValue(ALPHA_PROPERTY) as Int
			invalidate()
		}
		animator.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {}

			override fun onAnimationEnd(animation: Animator?) {
				if (parent != null) {
					(parent as ViewGroup).removeView(this@SpotlightBackground)
				}
			}

			// A cancelled exit removes the overlay as well, and also drops the provider.
			override fun onAnimationCancel(animation: Animator?) {
				if (parent != null) {
					(parent as ViewGroup).removeView(this@SpotlightBackground)
				}
				spotlightProvider = null
			}

			override fun onAnimationStart(animation: Animator?) {}
		})
		animator.start()
		exitAnimator = animator
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		// Save and restore limit any canvas state the provider changes to this draw, including the
		// dim fill that follows.
		canvas.save()
		spotlightProvider?.draw(canvas)
		canvas.drawPaint(dimPaint)
		canvas.restore()
	}

	fun setSpotlightTarget(spotlightProvider: SpotlightProvider) {
		this.spotlightProvider = spotlightProvider
	}

	private companion object {

		const val ANIMATION_DURATION = 150L
		const val ALPHA_PROPERTY = "alpha"
	}
}
