/*
 * Turns a coroutine Flow into an RxJava Observable just as FlowToRx does, but through a
 * BehaviorSubject. A new subscriber first gets the latest item already collected, then later ones.
 */
package de.quaneza.mobile.support

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FlowToRxBehaviour<T: Any>(scope: CoroutineScope, flow: Flow<T>) {
    private val subject: Subject<T> = BehaviorSubject.create()

    init {
        scope.launch {
            try {
                flow.collect(subject::onNext)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                subject.onError(e)
            } finally {
                // Runs on success, failure and cancellation; after onError this completion is
                // ignored by the subject.
                subject.onComplete()
            }
        }
    }

    fun asObservable(): Observable<T> {
        return subject
    }
}
