/*
 * Fetches one health checkup by id directly from the repository.
 */
package de.quaneza.mobile.data.healthcheckups

import io.reactivex.Single

class GetCheckupUseCase(
    private val interactor: CheckupRepository
) {

    fun execute(id: String): Single<HealthCheckup> = interactor.getCheckup(id)
}
