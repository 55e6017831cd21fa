/*
 * Keeps per-feature onboarding flags as counts in the interactions recorder, keyed by a prefix
 * plus the feature's lowercased name; a feature counts as shown when its count is above zero.
 */
package de.quaneza.mobile.onboarding

import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.data.profile.ProfileFeature
import java.util.Locale

class OnboardingShownUseCase(val tracker: InteractionsRecorder) {

    /**
     * For FEATURE_UPLOAD_DOCUMENT the key is view_onboarding_feature_upload_document; Locale.ROOT
     * keeps the lowercasing independent of the device language.
     */
    private fun featureTrackingKey(feature: ProfileFeature): String {
        return trackingPrefix + feature.name.lowercase(Locale.ROOT)
    }

    fun markShown(feature: ProfileFeature) { tracker.resetByKey(featureTrackingKey(feature)) }
    fun clearShown(feature: ProfileFeature) { tracker.recordByKey(featureTrackingKey(feature)) }
    fun isShown(feature: ProfileFeature): Boolean { return tracker.getCountByKey(featureTrackingKey(feature)) > 0 }

    companion object { private const val trackingPrefix = "view_onboarding_" }
}
