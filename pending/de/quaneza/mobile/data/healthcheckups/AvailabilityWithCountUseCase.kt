package de.quaneza.mobile.data.healthcheckups

import k.c.k0

class AvailabilityWithCountUseCase(
    private val availabilityUseCase: CheckupAvailabilityUseCase,
    private val interactor: CheckupRepository
) {

    /**
     * The count is reported whether or not checkups are available or enabled. Callers must check
     * availability themselves.
     */
    fun load(): k0<AvailabilityWithCount> {
        val availability = availabilityUseCase.loadAvailability()
        val count = interactor.getAvailableCount()
        return k0
            .L1(availability, count, { a, c -> zipAvailabilityAndCount(a, c) })
            .u0 { toAvailabilityWithCount(it) }
    }

    private fun zipAvailabilityAndCount(a: CheckupAvailabilityUseCase.AvailabilityResult, c: AvailableCheckupCount) =
        Pair(a, c)

    /**
     * Only the count field of AvailableCheckupCount is kept.
     */
    private fun toAvailabilityWithCount(
        it: Pair<CheckupAvailabilityUseCase.AvailabilityResult, AvailableCheckupCount>
    ) = AvailabilityWithCount(
        availability = it.first,
        count = it.second.count
    )

    class AvailabilityWithCount(
        val availability: CheckupAvailabilityUseCase.AvailabilityResult,
        val count: Int
    )
}
