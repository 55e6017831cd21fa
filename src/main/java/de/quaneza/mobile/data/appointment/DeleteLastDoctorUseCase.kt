/*
 * Removes a doctor from the last-doctor repository, applying the Completable scheduler
 * transformer. The transformer defaults to DefaultSchedulers and can be replaced through the
 * constructor.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.appointment.IDoctorRepository.DoctorInfo
import io.reactivex.Completable

class DeleteLastDoctorUseCase(
    private val lastDoctorRepository: IDoctorRepository,
    private val schedulersTransformer: Schedulers = DefaultSchedulers()
) {

    fun deleteDoctor(doctor: DoctorInfo): Completable {
        return lastDoctorRepository.removeDoctor(doctor).compose(schedulersTransformer.completableScheduler())
    }
}
