/*
 * Pairs a named profile flag with its enabled, disabled or unsupported state, and lists the known
 * flag names as constants; Serializable and marked @Keep.
 */
package de.quaneza.mobile.data.profile

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ProfileAttribute constructor(
    val name: String,
    val value: ProfileAttributeState
) : Serializable {


    companion object {
        const val APPOINTMENT_BOOKING_AVAILABLE = "appointment_booking_available"
        const val ADD_CHILD_AVAILABLE = "child_coinsurance_application_available"
        const val REFER_FRIEND = "refer_friend"
        const val VIDEO_CONSULTATION_AVAILABLE = "video_consultation_available"
        const val CAN_UPLOAD_DOCUMENTS = "can_upload_documents"
        const val HAS_DEDUCTIBLE = "has_deductible"
        const val HEALTH_CHECKUPS = "health_checkups"
        const val HEALTH_X = "health_x"
        const val PCP_OPTIN_REQUIRED = "pcp_optin_required"
        const val FREEMIUM = "freemium"
        const val SEPA_DEBIT = "sepa_debit"
    }

    // Attributes are compared by name only; the value is ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProfileAttribute

        // So two attributes with the same name but different states are equal, and a set keeps
        // only the first one added.
        if (name != other.name) return false

        return true
    }


    override fun hashCode(): Int {
        // Hashing the name alone keeps this consistent with equals.
        return name.hashCode()
    }

}
