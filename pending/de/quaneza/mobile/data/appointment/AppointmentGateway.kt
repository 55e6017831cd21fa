package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.Refreshable
import k.c.c_2
import k.c.k0

/**
 * Overrides cannot redeclare defaults, so implementations always use forceRefresh = false when it
 * is omitted.
 */
interface AppointmentGateway : Refreshable {
    fun submitAppointment(data: AppointmentData): c_2

    fun getReasons(
        profileId: String,
        doctorType: String,
        forceRefresh: Boolean = false
    ): k0<List<Option>>

    fun getDoctorSpecialties(
        profileId: String,
        forceRefresh: Boolean = false
    ): k0<List<SpecialtyOption>>
}
