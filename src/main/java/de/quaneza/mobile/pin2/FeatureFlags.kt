/*
 * Resolves named remote-property keys through an injected PropertyProvider, read as plain strings,
 * parsed from JSON into a type, or checked as boolean flags. setPropertyProvider must run before
 * any getter, and reset delegates to the provider's clear. Every getter asks the provider again on
 * each access, so values follow provider changes without caching here.
 */
package de.quaneza.mobile.pin2

import de.quaneza.mobile.cache.JsonUtils
import de.quaneza.mobile.data.referral.ReferralInfo

object FeatureFlags {
    const val KEY_REFERRAL_INFO = "referral_info"
    const val KEY_GALLERO_LICENCE = "licence_gallero"
    const val KEY_APPOINTMENT_BOOKING_DISABLED = "feature_appointment_booking_disabled"
    const val KEY_BOOKING_COVID_VACCINE_ALERT_DISABLED = "feature_booking_covid_vaccine_alert_disabled"
    const val KEY_HEALTHX_PARTNERS_DISABLED = "feature_healthx_partners_disabled"
    const val KEY_UPLOAD_REVIEW_TIME_ALERT_DISABLED = "feature_upload_review_time_alert_disabled"
    const val KEY_PAY_BY_BANK_DISABLED = "feature_pay_by_bank_disabled"
    const val KEY_RATING_DISABLED = "feature_rating_disabled"

    /**
     * Any getter used before injection throws UninitializedPropertyAccessException.
     */
    private lateinit var propertiesProvider: PropertyProvider

    /**
     * Reified so the target class comes from the call site; referralInfo infers ReferralInfo from
     * its declared type.
     */
    private inline fun <reified T> parseProperty(key: String): T {
        val value = propertiesProvider.getString(key)
        return JsonUtils.fromJson(value, T::class.java)
    }

    val referralInfo: ReferralInfo
        get() = parseProperty(KEY_REFERRAL_INFO)

    val galleroLicence: String get() = propertiesProvider.getString(KEY_GALLERO_LICENCE)

    fun setPropertyProvider(propertyProvider: PropertyProvider) {
        propertiesProvider = propertyProvider
    }

    /**
     * Each flag key names a disabled feature, so an enabled flag turns that feature off.
     */
    val isAppointmentBookingDisabled: Boolean
        get() = propertiesProvider.isFlagEnabled(KEY_APPOINTMENT_BOOKING_DISABLED)
    val isCovidVaccineAlertDisabled: Boolean get() = propertiesProvider.isFlagEnabled(KEY_BOOKING_COVID_VACCINE_ALERT_DISABLED)
    val isHealthxPartnersDisabled get() = propertiesProvider.isFlagEnabled(KEY_HEALTHX_PARTNERS_DISABLED)
    fun isUploadReviewTimeAlertDisabled() = propertiesProvider.isFlagEnabled(KEY_UPLOAD_REVIEW_TIME_ALERT_DISABLED)
    val isPayByBankDisabled get() = propertiesProvider.isFlagEnabled(KEY_PAY_BY_BANK_DISABLED)
    fun isRatingDisabled() = propertiesProvider.isFlagEnabled(KEY_RATING_DISABLED)

    fun reset() {
        propertiesProvider.clear()
    }
}
