/*
 * Loads checkup availability and to-do availability together and reduces them to two booleans.
 * Single.zip subscribes to both sources and emits only after each has produced a value. An error
 * from either source fails the whole result, and no fallback is applied here.
 */
package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.data.healthcheckups.CheckupAvailabilityUseCase
import de.quaneza.mobile.data.todos.ExpatAvailabilityUseCase
import io.reactivex.Single
import io.reactivex.functions.BiFunction

class TimelineAvailabilityUseCase(
    private val checkupAvailabilityUseCase: CheckupAvailabilityUseCase,
    private val toDosAvailableUseCase: ExpatAvailabilityUseCase
) {

    class AvailabilityResult(val isCheckupsAvailable: Boolean, val isToDosAvailable: Boolean)

    fun getAvailability(): Single<AvailabilityResult> {
        return Single.zip(
            checkupAvailabilityUseCase.loadAvailability(),
            toDosAvailableUseCase.observeAvailability(),
            BiFunction { checkupAvailability, todosAvailability ->
                combineAvailability(checkupAvailability, todosAvailability)
            })
    }

    /**
     * Keeps only the isAvailable flag of each source result; any other fields of those results are
     * dropped.
     */
    private fun combineAvailability(
        checkupAvailability: CheckupAvailabilityUseCase.AvailabilityResult,
        todosAvailability: ExpatAvailabilityUseCase.Availability
    ): AvailabilityResult {
        return AvailabilityResult(checkupAvailability.isAvailable, todosAvailability.isAvailable)
    }

}
