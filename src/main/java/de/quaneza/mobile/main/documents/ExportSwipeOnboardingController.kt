/*
 * Configures the swipe onboarding hint for the export action on the documents list, building on
 * SwipeHintAnimator with an InteractionsRecorder. createConfig anchors a HintBuilder on the
 * documentList and the two swipeOnboardingOverlay views, with highlight radius 32 and centered
 * horizontally.
 */
package de.quaneza.mobile.main.documents

import android.view.Gravity

import com.bluelinelabs.conductor.Controller

import de.quaneza.mobile.R
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.hint.HintBuilder
import de.quaneza.mobile.hint.SwipeHintAnimator

class ExportSwipeOnboardingController(interactions: InteractionsRecorder) : SwipeHintAnimator(interactions) {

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
                .withHighlightRadius(32)
                .withGravity(Gravity.CENTER_HORIZONTAL)
    }

    /**
     * Returns a string resource id, the export feature-hint key, not a list index.
     */
    override val itemPosition: Int get() {
        return R.string.inter_view_featurehint_document_swipe_action_export
    }
}
