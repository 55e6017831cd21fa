/*
 * Links InteractionsTracker to an event stream: count and time read and write straight through to
 * the tracker, and emit pushes a Unit to subscribers of events.
 */
package de.quaneza.mobile.interactions

import de.quaneza.mobile.core.Schedulers
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class InteractionsInteractor(private val interactionsTracker: InteractionsTracker, schedulers: Schedulers) {

    private val subject: Subject<Unit> = PublishSubject.create<Unit>()

    /**
     * Events arrive on the schedulers set by schedulers.singleScheduler(); emits with no subscriber are
     * dropped.
     */
    val events: Observable<Unit> = subject.compose<Unit>(schedulers.singleScheduler())

    var count: Int
        get() = interactionsTracker.count
        set(value) {
            interactionsTracker.count = value
        }

    var time: Long
        get() = interactionsTracker.time
        set(value) {
            interactionsTracker.time = value
        }

    /**
     * InteractionThrottle calls this when its check passes; neither count nor time is changed
     * here.
     */
    fun emit() {
        subject.onNext(Unit)
    }
}
