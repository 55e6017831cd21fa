package de.quaneza.mobile.data.timeline

import io.reactivex.Observable

/**
 * Tells the timeline when its events changed on the server (a timeline push arrived), so it can
 * load them again.
 */
class TimelineRefreshNotifier(private val interactor: TimelineInteractor) {

    fun observeRefresh(): Observable<Unit> = interactor.observeChanges()
}
