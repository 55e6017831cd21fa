/*
 * Supplies the swipe hint animator with its hint layout, built by chaining HintBuilder calls on
 * the given controller, and exposes a string resource id through itemPosition.
 */
package de.quaneza.mobile.main.profile

import android.view.Gravity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.hint.HintBuilder
import de.quaneza.mobile.hint.SwipeHintAnimator
import de.quaneza.mobile.interactions.InteractionsRecorder

class ProfileTariffsSwipeHint(interactions: InteractionsRecorder)
    : SwipeHintAnimator(interactions) {
    companion object {
        const val MIN_OFFSET = 0
        const val SWIPE_THRESHOLD = 100
    }

    /**
     * SWIPE_THRESHOLD is passed on as the hint margin, and the highlight radius is a fixed 16.
     */
    override fun createConfig(controller: Controller) = HintBuilder(controller)
            .withIconResource(R.dimen.swipe_actions_haptic_x_threshold_card)
            .withTopOffset(R.id.profileCardList)
            .withRightOffset(R.id.swipeOnboardingOverlay)
            .withMargin(SWIPE_THRESHOLD)
            .withHighlightRadius(16)
            .withGravity(Gravity.NO_GRAVITY)

    override val itemPosition get() = R.string.inter_view_featurehint_profile_tariffs_card_swipe
}
