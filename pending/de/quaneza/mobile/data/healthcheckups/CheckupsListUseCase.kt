package de.quaneza.mobile.data.healthcheckups

import k.c.k0

class CheckupsListUseCase(
    private val availabilityUseCase: CheckupAvailabilityUseCase,
    private val interactor: CheckupRepository
) {

    /**
     * forceUpdate only matters when checkups are available.
     */
    fun load(forceUpdate: Boolean): k0<AvailableCheckups> {
        val availability = availabilityUseCase.loadAvailability()
        return availability.c0 { result ->
            loadCheckupsIfAvailable(forceUpdate, result)
        }
    }

    private fun loadCheckupsIfAvailable(
        forceUpdate: Boolean,
        result: CheckupAvailabilityUseCase.AvailabilityResult
    ) =
        if (result.isAvailable) {
            val checkups = interactor.getCheckups(forceUpdate = forceUpdate)
            checkups.u0 { combineWithCheckups(result, it) }
        } else {
            // When checkups are unavailable the repository is never called, and the result carries
            // an empty list.
            val notAvailable = AvailableCheckups(result, emptyList())
            k0.s0(notAvailable)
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
