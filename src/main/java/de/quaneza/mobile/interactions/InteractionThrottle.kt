/*
 * Emits an event through InteractionsInteractor only when the time is after the stored time, no
 * more than five minutes later, and count exceeds the stored count; the stored values are only
 * read here.
 */
package de.quaneza.mobile.interactions

import io.reactivex.Completable
import io.reactivex.Single

class InteractionThrottle(private val interactor: InteractionsInteractor) {

    fun trackInteraction(count: Int, currTime: Long = System.currentTimeMillis()): Completable {
        return Single.just(currTime)
            .map { this.shouldTrack(it, count) }
            .flatMapCompletable { recordIfValid(it) }
    }

    private fun shouldTrack(time: Long, count: Int): Boolean {
        val lastInteractionTime = interactor.time
        val isTracked = time > lastInteractionTime
        val isExpired = time - lastInteractionTime > TIMEOUT_MILLIS
        val maxCount = interactor.count

        // With stored time 1000 and count 2, time 2000 with count 3 emits, while time 301001 is
        // past the timeout and emits nothing.
        return isTracked && !isExpired && count > maxCount
    }

    private fun recordIfValid(isTracked: Boolean): Completable {
        if (isTracked) {
            interactor.emit()
        }

        return Completable.complete()
    }

    companion object {

        // 5 minutes.
        private const val TIMEOUT_MILLIS: Long = 1000L * 60 * 5
    }
}
