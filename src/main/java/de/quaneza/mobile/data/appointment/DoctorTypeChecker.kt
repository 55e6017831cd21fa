/*
 * Emits true from a Single only when the draft's doctor has a non-null type identifier.
 */
package de.quaneza.mobile.data.appointment

import io.reactivex.Single

class DoctorTypeChecker {

    fun observeHasDoctorType(appointmentData: AppointmentDraft): Single<Boolean> {
        return Single.just(appointmentData).map {
            appointmentData.doctor?.typeIdentifier != null
        }
    }
}
