/*
 * Turns a coroutine Flow into an RxJava Observable: building it launches collection in the given
 * scope at once, and each item is pushed into a PublishSubject, so subscribers see only items
 * emitted after they subscribe.
 */
package de.quaneza.mobile.support

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FlowToRx<T: Any>(scope: CoroutineScope, flow: Flow<T>) {
    private val subject: Subject<T> = PublishSubject.create()

    init {
        scope.launch {
            try {
                flow.collect(subject::onNext)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops, but the finally block still
                // completes the subject, as it also does after onError.
                throw e
            } catch (e: Throwable) {
                subject.onError(e)
            } finally {
                subject.onComplete()
            }
        }
    }

    fun asObservable(): Observable<T> {
        return subject
    }
}
