/*
 * Exposes the flag registry's referral campaign-ongoing value as a Single, read anew at each
 * subscription.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.pin2.FeatureFlags
import io.reactivex.Single

class CampaignOngoingChecker(
    private val propertyRegistry: FeatureFlags
) {
    fun observeCampaignOngoing(): Single<Boolean> = Single.just(propertyRegistry)
        .map { it.referralInfo.isCampaignOngoing }
}
