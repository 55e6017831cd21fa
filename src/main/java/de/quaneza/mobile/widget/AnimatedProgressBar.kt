package de.quaneza.mobile.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator
import android.widget.ProgressBar

/**
 * Progress bar supporting animation of progress.
 */
class AnimatedProgressBar
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
  ProgressBar(context, attrs, defStyle) {
  private var animator: ValueAnimator? = null
  // Stored as a fraction from 0 to 1 of max, so the next animation starts from the shown fraction.
  private var progress: Float

  init {
    progress = 0.0f
  }

  private fun updateProgress(animation: ValueAnimator?) {
    progress = animation?.getAnimatedValue() as Float
    setProgress((getMax() * progress).toInt())
  }

  /**
   * Animates the progress bar from its current progress to the given progress.
   *
   * @param progress the new progress
   * @param max      the maximum value
   */
  fun animateProgress(progress: Int, max: Int): ValueAnimator {
    // Cancels the previous animation so two animators never write progress at once.
    if (animator != null) {
      animator!!.cancel()
    }
    setMax(max)
    // A max of 0 yields 0 instead of dividing by zero. For example, 30 of 120 gives 0.25.
    val p = if (max == 0) 0f else progress / max.toFloat()
    animator = ValueAnimator.ofFloat(this.progress, p)
    animator!!.setInterpolator(AccelerateInterpolator())
    // Duration scales with distance. A full sweep takes 1000 ms, and 0.25 to 0.75 takes 500 ms.
    animator!!.duration = (1000 * Math.abs(p - this.progress)).toLong()
    animator!!.addUpdateListener { animation: ValueAnimator? -> updateProgress(animation) }
    animator!!.start()
    return animator!!
  }
}
