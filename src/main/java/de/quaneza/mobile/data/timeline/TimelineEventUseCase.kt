/*
 * Fetches a single event: take(1) keeps only the interactor's first emission, and singleOrError
 * fails if the source completes without emitting one.
 */
package de.quaneza.mobile.data.timeline

import io.reactivex.Single

class TimelineEventUseCase(private val interactor: TimelineInteractor) {

    fun fetchEvent(eventId: String, refresh: Boolean): Single<TimelineEvent> {
        return interactor.getEvent(refresh, eventId)
            .take(1)
            .singleOrError()
    }

}
