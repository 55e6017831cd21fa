package de.quaneza.mobile.data.util

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject

/**
 * A [LatestValueRelay] allows to push values into and get updates about
 * those changes.
 * If the [emit] method is invoked when no observable has been subscribed
 * then when an emission will occur the next time according to the RxJava
 * lifecycle, the latest value will be replayed on the first created observer.
 *
 * **WARNING**: Replays the value only to the first observer created after this initial state,
 * this means that if the first observer cancels a consecutive subscription won't be able to access
 * the previous emissions.
 */
class LatestValueRelay<T : Any> {
  private val subject = PublishSubject.create<T>()
  /**
   * Holds only the latest value emitted without observers, so earlier ones are overwritten.
   */
  private var pendingValue: T? = null

  private fun flushPending(observer: Observer<in T>) {
    pendingValue?.let {
      observer.onNext(it)
      // Cleared after delivery, so only the next subscriber receives it.
      pendingValue = null
    }
  }

  /**
   * Each subscription runs flushPending once when it subscribes.
   */
  fun asObservable(): Observable<T> = subject
    .mergeWith(ObservableSource { flushPending(it) })

  fun emit(value: T) {
    // When there are observers, the value is delivered live and not stored.
    if (subject.hasObservers()) {
      subject.onNext(value)
    } else {
      pendingValue = value
    }
  }
}
