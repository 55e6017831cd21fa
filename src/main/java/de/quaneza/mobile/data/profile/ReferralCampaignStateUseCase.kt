/*
 * Maps whether a referral campaign is running, together with how often the campaign id was
 * recorded, to one of three display states.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.interactions.InteractionsRecorder
import io.reactivex.Single

class ReferralCampaignStateUseCase(
    private val isReferralCampaignOngoingUseCase: CampaignOngoingChecker,
    private val interactions: InteractionsRecorder,
    private val campaignId: Int
) {

    fun getCampaignState(): Single<ReferralCampaignState> {
        return isReferralCampaignOngoingUseCase.observeCampaignOngoing()
            .map(this::mapCampaignState)
    }

    enum class ReferralCampaignState {
        NORMAL, FIRST_TIME_SHOWN, CAMPAIGN_ONGOING
    }

    private fun mapCampaignState(isCampaignOngoing: Boolean): ReferralCampaignState {
        // An ongoing campaign takes precedence over the count; otherwise a count below one gives
        // FIRST_TIME_SHOWN, and one or more gives NORMAL.
        return if (isCampaignOngoing) {
            ReferralCampaignState.CAMPAIGN_ONGOING
        } else if (interactions.getCount(campaignId) < 1) {
            ReferralCampaignState.FIRST_TIME_SHOWN
        } else {
            ReferralCampaignState.NORMAL
        }
    }


}
