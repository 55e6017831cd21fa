/*
 * Emits true only when the draft's doctor type identifier is exactly "other"; the draft is read
 * when the method runs, not on subscription.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.appointment.BookingStateRegistry.AppointmentDataProvider
import io.reactivex.Single

class OtherSpecialtyChecker(private val dataProvider: AppointmentDataProvider) {

    fun observeOtherSpecialty(): Single<Boolean> {
        return Single.just(dataProvider.getAppointmentData()).map { draft ->
            draft.doctor?.typeIdentifier == "other"
        }
    }
}
