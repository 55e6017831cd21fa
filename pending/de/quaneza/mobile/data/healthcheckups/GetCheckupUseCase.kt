package de.quaneza.mobile.data.healthcheckups

import k.c.k0

class GetCheckupUseCase(
    private val interactor: CheckupRepository
) {

    /**
     * The id is forwarded unchanged, with no validation of empty or unknown ids.
     */
    fun execute(id: String): k0<HealthCheckup> = interactor.getCheckup(id)
}
