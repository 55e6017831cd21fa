package de.quaneza.mobile.data.appointment

import java.io.Serializable

/**
 * Serializable, so every implementation must keep its fields serializable.
 */
interface AppointmentSummary : Serializable {
    val profileId: String?
    val specialtyIdentifier: String?
    val doctorIdentifier: String?
    val reasonText: String?
    val isFollowedPrimaryDoctorPrinciple: Boolean
}
