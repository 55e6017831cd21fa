/*
 * Serializable contract for a booking in progress, with every field nullable: profile, doctor form
 * data, chosen date, reason identifier, free texts and the primary-doctor flag.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

interface AppointmentDraft : Serializable {
    val profileId: String?
    val doctor: AppointmentFormData?
    val appointmentDate: AppointmentDateSelection?
    val appointmentReasonIdentifier: String?
    val additionalFreetext: String?
    val followedPrimaryDoctorPrinciple: Boolean?
    val reasonFreeText: String?
}
