/*
 * Zeroes the difference hint's height and hides it when a collapse animation ends or is cancelled,
 * then detaches itself so it runs once.
 */
package de.quaneza.mobile.main.documents.resolution

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setHeight

internal class HintAnimatorListener(private val animator: ValueAnimator,
                                    private val sheet: ResolutionSheet) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        // Both callbacks do the same cleanup, so a cancelled collapse still leaves the hint
        // hidden.
        animator.removeListener(this)
        sheet.differenceHint.setHeight(0)
        sheet.differenceHint.hide()
    }

    override fun onAnimationCancel(animation: Animator?) {
        animator.removeListener(this)
        sheet.differenceHint.setHeight(0)
        sheet.differenceHint.hide()
    }
}
