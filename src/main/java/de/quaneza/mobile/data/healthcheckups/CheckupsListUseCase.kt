/*
 * Loads the checkup list together with the availability that gated it. Availability is resolved
 * first. Only if checkups are available is the repository asked for them, with forceUpdate passed
 * on as its refresh flag. Otherwise an empty list is returned without touching the repository.
 */
package de.quaneza.mobile.data.healthcheckups

import io.reactivex.Single

class CheckupsListUseCase(
    private val availabilityUseCase: CheckupAvailabilityUseCase,
    private val interactor: CheckupRepository
) {

    fun load(forceUpdate: Boolean): Single<AvailableCheckups> {
        val availability = availabilityUseCase.loadAvailability()
        return availability.flatMap { result ->
            loadCheckupsIfAvailable(forceUpdate, result)
        }
    }

    private fun loadCheckupsIfAvailable(
        forceUpdate: Boolean,
        result: CheckupAvailabilityUseCase.AvailabilityResult
    ) =
        if (result.isAvailable) {
            val checkups = interactor.getCheckups(refresh = forceUpdate)
            checkups.map { combineWithCheckups(result, it) }
        } else {
            val notAvailable = AvailableCheckups(result, emptyList())
            Single.just(notAvailable)
        }

    private fun combineWithCheckups(
        result: CheckupAvailabilityUseCase.AvailabilityResult,
        it: List<HealthCheckup>
    ) = AvailableCheckups(result, it)

    class AvailableCheckups(
        val availability: CheckupAvailabilityUseCase.AvailabilityResult,
        val checkups: List<HealthCheckup>
    )
}
