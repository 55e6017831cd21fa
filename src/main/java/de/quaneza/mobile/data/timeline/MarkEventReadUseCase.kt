/*
 * Forwards a mark-as-read request for one event id to the interactor unchanged.
 */
package de.quaneza.mobile.data.timeline

import io.reactivex.Completable

class MarkEventReadUseCase(private val interactor: TimelineInteractor) {

    fun markAsRead(eventId: String): Completable {
        return interactor.markAsRead(eventId)
    }
}
