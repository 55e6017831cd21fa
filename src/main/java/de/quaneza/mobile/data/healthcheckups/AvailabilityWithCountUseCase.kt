/*
 * Loads checkup availability and the repository's count of available checkups together. It merges
 * the two into one AvailabilityWithCount, keeping only the count's Int.
 */
package de.quaneza.mobile.data.healthcheckups

import io.reactivex.Single

class AvailabilityWithCountUseCase(
    private val availabilityUseCase: CheckupAvailabilityUseCase,
    private val interactor: CheckupRepository
) {

    fun load(): Single<AvailabilityWithCount> {
        val availability = availabilityUseCase.loadAvailability()
        val count = interactor.getAvailableCount()
        // zip emits only after both Singles succeed and fails if either fails. loadAvailability
        // already maps its upstream errors to a false/false result.
        return Single
            .zip(availability, count, { a, c -> zipAvailabilityAndCount(a, c) })
            .map { toAvailabilityWithCount(it) }
    }

    private fun zipAvailabilityAndCount(a: CheckupAvailabilityUseCase.AvailabilityResult, c: AvailableCheckupCount) =
        Pair(a, c)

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
