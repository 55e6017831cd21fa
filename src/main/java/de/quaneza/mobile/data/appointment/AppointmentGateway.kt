/*
 * Contract for sending an appointment and loading reasons and doctor specialties per profile,
 * where forceRefresh bypasses cached results.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.Refreshable
import io.reactivex.Completable
import io.reactivex.Single

interface AppointmentGateway : Refreshable {
    fun submitAppointment(data: AppointmentData): Completable

    fun getReasons(
        profileId: String,
        doctorType: String,
        forceRefresh: Boolean = false
    ): Single<List<Option>>

    fun getDoctorSpecialties(
        profileId: String,
        forceRefresh: Boolean = false
    ): Single<List<Specialty2>>
}
