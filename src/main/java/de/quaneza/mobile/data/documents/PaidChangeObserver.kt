/*
 * Narrows the interactor's change stream to paid-status changes and drops a value equal to the one
 * just before it.
 */
package de.quaneza.mobile.data.documents

import io.reactivex.Observable
import io.reactivex.functions.Predicate

class PaidChangeObserver constructor(private val documentsInteractor: DocumentsInteractor) {
  fun observe(): Observable<MarkAsPaidChange> {
    // The filter runs before cast, so the cast only ever sees MarkAsPaidChange values.
    return documentsInteractor
        .observeChanges()
        .filter(PaidChangeFilter)
        .cast(MarkAsPaidChange::class.java)
        .distinctUntilChanged()
  }

  /**
   * Accepts only MarkAsPaidChange values, so other change types in observeChanges() are dropped.
   */
  private object PaidChangeFilter : Predicate<Any> {
    override fun test(t: Any): Boolean {
      return t is MarkAsPaidChange
    }
  }
}
