package de.quaneza.mobile.data.timeline

import io.reactivex.Observable
import io.reactivex.Single

/**
 * The number of unread timeline events of the selected profile.
 */
class UnreadTimelineCountUseCase(private val interactor: TimelineInteractor) {

    fun getUnreadCount(): Single<Int> = interactor.getUnreadCount()

    /**
     * The count now and again after every change of the timeline.
     */
    fun observeUnreadCount(): Observable<Int> =
        interactor.observeChanges()
            .startWith(Unit)
            .switchMapSingle { interactor.getUnreadCount() }
}
