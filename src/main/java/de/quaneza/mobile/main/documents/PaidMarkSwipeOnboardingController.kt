/*
 * Configures the swipe onboarding hint for the paid mark action, building on SwipeHintAnimator
 * like the export hint. createConfig uses the same documentList and overlay anchors and horizontal
 * centering, but a highlight radius of 16.
 */
package de.quaneza.mobile.main.documents

import android.view.Gravity

import com.bluelinelabs.conductor.Controller

import de.quaneza.mobile.R
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.hint.HintBuilder
import de.quaneza.mobile.hint.SwipeHintAnimator

class PaidMarkSwipeOnboardingController(interactions: InteractionsRecorder) : SwipeHintAnimator(interactions) {

    companion object {
        const val PRIORITY = 1
    }

    override fun reset() {
        // no need to cleanup
    }

    override fun createConfig(controller: Controller): HintBuilder {
        return HintBuilder(controller)
                .withIconResource(R.dimen.swipe_actions_haptic_x_threshold)
                .withTopOffset(R.id.documentList)
                .withLeftOffset(R.id.swipeOnboardingOverlayTop)
                .withBottomOffset(R.id.swipeOnboardingOverlayBottom)
                .withHighlightRadius(16)
                .withGravity(Gravity.CENTER_HORIZONTAL)
    }

    /**
     * Returns the paid mark feature-hint string resource id rather than a list index.
     */
    override val itemPosition: Int get() {
        return R.string.inter_view_featurehint_document_swipe_action_paid_mark
    }
}
