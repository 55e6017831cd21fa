/*
 * Filters the repository's doctors by exact, case-sensitive type identifier and keeps every doctor
 * when the search term is null or blank. The scheduler transformer is applied to the resulting
 * list.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import io.reactivex.Single

class DoctorSearchInteractor(
    private val lastDoctorRepository: IDoctorRepository,
    private val schedulersTransformer: Schedulers = DefaultSchedulers()
) {
    fun searchDoctorTypes(searchTerm: String?): Single<List<IDoctorRepository.DoctorInfo>> {
        return lastDoctorRepository.doctors
            .flattenAsObservable { list -> list }
            .filter { doctor ->
                val queryMatch =
                    searchTerm.isNullOrBlank() || doctor.typeIdentifier == searchTerm
                queryMatch
            }
            .toList()
            .compose(schedulersTransformer.applySingle())
    }
}
