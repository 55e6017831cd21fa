/*
 * Holds a user profile mapped from snake_case JSON by Gson, and derives feature flags and consent
 * states from its private lists. Every attribute getter goes through getAttribute, which finds a
 * named entry in attributes and falls back to STATE_NOT_SUPPORTED when none matches. The boolean
 * checks then test either for exactly STATE_ENABLED or for any state other than unsupported.
 * Consent getters likewise go through getConsent, which turns the nullable consents list into a
 * three-way Consent keyed by the companion constants.
 */
package de.quaneza.mobile.data.profile

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.Contact

import java.io.Serializable
import java.util.Date

/**
 * Profile model
 */
@Keep
data class Profile(
        @SerializedName("profile_id") val id: String = "",
        private val title: String? = null,
        @SerializedName("first_name") val firstName: String? = null,
        @SerializedName("last_name") val lastName: String? = null,
        @SerializedName("display_name") val displayName: String? = null,
        @SerializedName("gender") private val genderStr: String? = null,
        @SerializedName("date_of_birth") val dateOfBirth: Date? = null,
        @SerializedName("policy_number") val policyNumber: String? = null,
        val tariffs: List<ProfileTariff> = emptyList(),
        @SerializedName("contract_number") val contractNumber: String? = null,
        val contact: Contact = Contact(),
        val address: Address = Address(),
        @SerializedName("bank_account") val bankAccount: BankAccount? = null,
        @SerializedName("is_primary_profile") val isPrimary: Boolean = false,
        private val attributes: List<ProfileAttribute> = emptyList(),
        private val consents: List<ConsentModel>? = null,
        @SerializedName("application_date") val applicationDate: Date? = null,
        @SerializedName("product_groups") val productGroups: List<String> = emptyList(),
        var company: ProfileCompany? = null
) : Serializable, HealthXStatus {

    /**
     * Takes the first entry whose name matches, so with duplicate names the later ones are
     * ignored, and a missing key reads as STATE_NOT_SUPPORTED rather than failing.
     */
    private fun getAttribute(key: String): ProfileAttributeState {
        return attributes
                .firstOrNull { attribute -> attribute.name == key }
                ?.value
                ?: ProfileAttributeState.STATE_NOT_SUPPORTED
    }

    /**
     * Stricter than isAttributeSupported, which accepts any state other than STATE_NOT_SUPPORTED;
     * this one is true only for exactly STATE_ENABLED.
     */
    private fun isAttributeEnabled(key: String): Boolean {
        return getAttribute(key) == ProfileAttributeState.STATE_ENABLED
    }

    private fun isAttributeSupported(key: String): Boolean {
        return getAttribute(key) != ProfileAttributeState.STATE_NOT_SUPPORTED
    }

    val appointmentAttr: ProfileAttributeState
        get() = getAttribute("appointment_booking_available")

    val canUploadAttr: ProfileAttributeState
        get() = getAttribute("can_upload_documents")

    val checkupsAttr: ProfileAttributeState
        get() = getAttribute("health_checkups")

    override fun healthXAttr(): ProfileAttributeState {
        return getAttribute("health_x")
    }

    val videoConsultationAttr: ProfileAttributeState
        get() = getAttribute("video_consultation_available")

    /**
     * Only the exact lowercase string "female" yields FEMALE; null, "Female" or any other value
     * falls through to MALE.
     */
    val gender: Gender
        get() = when (genderStr) {
            "female" -> Gender.FEMALE
            else -> Gender.MALE
        }

    /**
     * Both conditions must hold: if the health_x attribute is enabled but no matching consent
     * entry exists, getConsent returns MISSING and the result is false.
     */
    override fun isHealthXMember(): Boolean {
        return healthXAttr() != ProfileAttributeState.STATE_NOT_SUPPORTED && healthXParticipationConsent == Consent.ACCEPTED
    }

    fun isAddChildSupported(): Boolean {
        return isAttributeSupported("child_coinsurance_application_available")
    }

    fun isDeductibleSupported(): Boolean {
        return isAttributeSupported("has_deductible")
    }

    fun isFreemium(): Boolean {
        return isAttributeEnabled("freemium")
    }

    fun isPcpOptinRequired(): Boolean {
        return isAttributeEnabled("pcp_optin_required")
    }

    fun isReferralAvailable(): Boolean {
        return isAttributeEnabled("refer_friend")
    }

    fun isSepaDebitAvailable(): Boolean {
        return isAttributeSupported("sepa_debit")
    }

    fun isVideoConsultationSupported(): Boolean {
        return isAttributeSupported("video_consultation_available")
    }

    /**
     * Returns this same instance typed as HealthXStatus, so callers see only that interface's
     * members.
     */
    val healthXData: HealthXStatus
        get() = this

    @Keep
    enum class Gender {
        MALE,
        FEMALE
    }

    @Keep
    data class BankAccount(val iban: String) : Serializable

    @Keep
    data class ConsentModel(internal val type: String, internal val consented: Boolean) : Serializable

    /**
     * Returns MISSING both when consents is null and when no entry has the given type; otherwise
     * the first match gives ACCEPTED if consented is true, else REJECTED.
     */
    fun getConsent(type: String): Consent {
        return consents
                ?.find { consent -> consent.type == type }
                ?.run { if (consented) Consent.ACCEPTED else Consent.REJECTED }
                ?: Consent.MISSING
    }

    val appointmentConsent: Consent
        get() = getConsent(CONSENT_ONLINE_DOCTOR_APPOINTMENT)

    /**
     * Reads the older key separately, so a profile can report different states for the two
     * appointment consents.
     */
    val appointmentConsentOld: Consent
        get() = getConsent(CONSENT_ONLINE_DOCTOR_APPOINTMENT_OLD)

    override val healthXParticipationConsent: Consent get() = getConsent(CONSENT_HEALTH_X_PARTICIPATION)

    val paymentExtractionConsent: Consent
        get() = getConsent(CONSENT_PAYMENT_EXTRACTION)

    val videoConsultationConsent: Consent
        get() = getConsent(CONSENT_VIDEO_CONSULTATION)

    @Keep
    enum class Consent {
        ACCEPTED,
        REJECTED,
        MISSING
    }

    companion object {

        const val CONSENT_HEALTH_X_PARTICIPATION = "health_x_participation"
        const val CONSENT_ONLINE_DOCTOR_APPOINTMENT = "online_doctor_appointment_3rd_party"
        const val CONSENT_ONLINE_DOCTOR_APPOINTMENT_OLD = "online_doctor_appointment"
        const val CONSENT_PAYMENT_EXTRACTION = "payment_data_extraction"
        const val CONSENT_VIDEO_CONSULTATION = "video_consultation"

        /**
         * Declared as a Profile extension inside the companion, so it is only callable where the
         * companion's members are in scope; it needs an exact "company" entry in productGroups.
         */
        fun Profile.isCompany(): Boolean {
            return productGroups.contains("company")
        }
    }
}
