package de.quaneza.mobile.settings

import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.PropertyProvider

/**
 * The app's remote properties (feature flags and the referral campaign) as FeatureFlags reads them.
 * No remote config service is served to this build, so the values are the defaults that ship
 * with the app, as a remote config gives them before its first fetch. A key without a default
 * reads as "" and as not enabled. There is no scanning licence among them.
 */
class RemoteConfigService : PropertyProvider {

    private var values: Map<String, String>? = null

    private fun values(): Map<String, String> = values ?: DEFAULTS.also { values = it }

    override fun getString(key: String): String = values()[key] ?: ""

    override fun isFlagEnabled(key: String): Boolean = getString(key).toBoolean()

    /**
     * Drops the values read so far; the next read takes them anew.
     */
    override fun clear() {
        values = null
    }

    private companion object {
        val DEFAULTS = mapOf(
            FeatureFlags.KEY_REFERRAL_INFO to """{"isCampaignOngoing":false,"fullCoverage":0,"topUp":0}""",
            FeatureFlags.KEY_APPOINTMENT_BOOKING_DISABLED to "false",
            FeatureFlags.KEY_BOOKING_COVID_VACCINE_ALERT_DISABLED to "false",
            FeatureFlags.KEY_HEALTHX_PARTNERS_DISABLED to "false",
            FeatureFlags.KEY_UPLOAD_REVIEW_TIME_ALERT_DISABLED to "false",
            FeatureFlags.KEY_PAY_BY_BANK_DISABLED to "false",
            FeatureFlags.KEY_RATING_DISABLED to "false"
        )
    }
}
