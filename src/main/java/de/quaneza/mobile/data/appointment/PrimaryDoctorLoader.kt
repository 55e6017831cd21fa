package de.quaneza.mobile.data.appointment

import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Finds the specialty matching the type of the doctor selected in the
 * current appointment data, if a doctor is selected.
 */
class PrimaryDoctorLoader(
    private val dataProvider: BookingStateRegistry.AppointmentDataProvider,
    private val interactor: AppointmentInteractor,
    private val profileId: String
) {

    /**
     * Completes empty when no doctor is selected or no specialty matches its type; only the first
     * match is emitted.
     */
    fun loadDoctor(): Maybe<Specialty2> {
        return Single.just(dataProvider.getAppointmentData())
            .filter { it.doctor != null }
            .flatMapObservable { interactor.getDoctorSpecialties(profileId).toObservable() }
            .flatMapIterable { it }
            .filter { it.identifier == dataProvider.getAppointmentData().doctor?.typeIdentifier }
            .firstElement()
    }
}
