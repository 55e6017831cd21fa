/*
 * Drives the mark-as-paid flow for a view and reports each step as a TransitionResult on one
 * subject. startMarkAsPaid runs the use case and emits LOADING on subscribe, then SUCCESS or
 * ERROR. watchDocument follows paid changes for one document from PaidChangeObserver and emits
 * LOADING or SUCCESS, depending on whether the change is complete. refresh disposes both
 * subscriptions.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import java.io.Serializable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class MarkAsPaidViewModel
constructor(private val useCase: MarkAsPaidUseCase, private val observer: PaidChangeObserver) :
  LegacyView {

  // Only ever receives onNext here, so observers from getResults stay subscribed across repeated
  // marks.
  private val resultSubject: PublishSubject<TransitionResult> = PublishSubject.create()
  private var markSubscription: Disposable? = null
  private var watchSubscription: Disposable? = null

  override fun getState() {}

  override fun refresh() {
    markSubscription?.dispose()
    watchSubscription?.dispose()
  }

  override fun setState(state: Any?) {}

  fun getResults(): Observable<TransitionResult> {
    return resultSubject
  }

  fun startMarkAsPaid(docId: String, profileId: String?, categoryId: String, paid: Boolean) {
    markSubscription =
      useCase
        .execute(docId, profileId, paid)
        .doOnSubscribe { onMarkStarted(docId, categoryId, paid, it) }
        .subscribe({ onMarkSucceeded(docId, categoryId, paid) }, { onMarkFailed(paid, it) })
  }

  private fun onMarkStarted(
    docId: String,
    categoryId: String,
    paid: Boolean,
    subscription: Disposable
  ) {
    resultSubject.onNext(TransitionResult(TransitionState.LOADING, docId, categoryId, paid))
  }

  private fun onMarkSucceeded(docId: String, categoryId: String, paid: Boolean) {
    resultSubject.onNext(TransitionResult(TransitionState.SUCCESS, docId, categoryId, paid))
  }

  private fun onMarkFailed(paid: Boolean, e: Throwable) {
    DebugLog.logException(e)
    // On error, isPaid is the inverse of the request so the view can return to the former state;
    // documentId and categoryId stay empty.
    resultSubject.onNext(TransitionResult(TransitionState.ERROR, isPaid = !paid)) // revert state
  }

  // Only the latest docId is matched, and the previous watchSubscription gets dispose() before it is
  // replaced.
  fun watchDocument(docId: String) {
    watchSubscription?.dispose()
    watchSubscription =
      observer
        .observe()
        .filter { matchesDocId(docId, it) }
        .subscribe(
          {
            onObserved(docId, it)
            return@subscribe
          },
          { DebugLog.logException(it) }
        )
  }

  private fun matchesDocId(docId: String, o: MarkAsPaidChange): Boolean {
    return o.docId == docId
  }

  private fun onObserved(docId: String, o: MarkAsPaidChange) {
    // An incomplete change is LOADING and a completed one is SUCCESS; for example, changeCompleted
    // false with isPaid true yields LOADING with isPaid true.
    val state = if (!o.changeCompleted) TransitionState.LOADING else TransitionState.SUCCESS
    resultSubject.onNext(TransitionResult(state, docId, isPaid = o.isPaid))
  }

  class TransitionResult(
    val state: TransitionState,
    val documentId: String = "",
    val categoryId: String = "",
    val isPaid: Boolean
  ) : Serializable

  enum class TransitionState {
    LOADING,
    SUCCESS,
    ERROR
  }
}
