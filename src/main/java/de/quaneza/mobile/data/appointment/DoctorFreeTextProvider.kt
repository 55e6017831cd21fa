/*
 * Exposes the current doctor's free-text type as a Single, falling back to an empty string.
 */
package de.quaneza.mobile.data.appointment

import io.reactivex.Single

class DoctorFreeTextProvider(private val dataProvider: BookingStateRegistry.AppointmentDataProvider) {

    val freeTextType: Single<String>
        get() = Single.just(dataProvider.getAppointmentData()).map {
            it.doctor?.freeTextType ?: ""
        }

}
