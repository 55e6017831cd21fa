/*
 * Flips one doctor's favourite flag and stores the changed entry. toggleFavourite first waits for
 * the repository's doctors Single. It then copies the given DoctorInfo into a MutableDoctorInfo,
 * inverts its favourite flag and passes it to addDoctor. Both the Single and the resulting
 * Completable are moved onto the given schedulers.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import io.reactivex.Completable

class DoctorFavouriteToggler(private val lastDoctorRepository: IDoctorRepository,
                             private val schedulersTransformer: Schedulers = DefaultSchedulers()) {

    fun toggleFavourite(doctorInfo: IDoctorRepository.DoctorInfo): Completable {
        return lastDoctorRepository.doctors
                .compose(schedulersTransformer.applySingle())
                .flatMapCompletable {
                    IDoctorRepository.MutableDoctorInfo(doctorInfo)
                            .apply {
                                favourite = !favourite
                            }
                            .run {
                                lastDoctorRepository.addDoctor(this)
                            }
                }
                .compose(schedulersTransformer.completableScheduler())
    }
}
