/*
 * Returns the reason options for a profile and doctor type by delegating directly to
 * AppointmentInteractor.getDoctorsByType.
 */
package de.quaneza.mobile.data.appointment

import io.reactivex.Single

class GetReasonsUseCase(private val interactor: AppointmentInteractor) {

    fun getReasons(profileId: String, docTypeId: String): Single<List<Option>> {
        return interactor.getDoctorsByType(profileId, docTypeId)
    }

}
