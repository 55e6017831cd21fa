package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import java.io.Serializable
import k.c.b0
import k.c.f1.e_2
import k.c.u0.c_2

class MarkAsPaidViewModel
constructor(private val useCase: MarkAsPaidUseCase, private val observer: PaidChangeObserver) :
  LegacyView {

  private val resultSubject: e_2<TransitionResult> = e_2.q8()
  private var markSubscription: c_2? = null
  private var watchSubscription: c_2? = null

  override fun getState() {}

  override fun refresh() {
    markSubscription?.j()
    watchSubscription?.j()
  }

  override fun setState(o: Any?) {}

  fun getResults(): b0<TransitionResult> {
    return resultSubject
  }

  fun startMarkAsPaid(docId: String, profileId: String?, categoryId: String, paid: Boolean) {
    markSubscription =
      useCase
        .execute(docId, profileId, paid)
        .Q { onMarkStarted(docId, categoryId, paid, it) }
        .K0({ onMarkSucceeded(docId, categoryId, paid) }, { onMarkFailed(paid, it) })
  }

  private fun onMarkStarted(
    docId: String,
    categoryId: String,
    paid: Boolean,
    subscription: c_2
  ) {
    resultSubject.o(TransitionResult(TransitionState.LOADING, docId, categoryId, paid))
  }

  private fun onMarkSucceeded(docId: String, categoryId: String, paid: Boolean) {
    resultSubject.o(TransitionResult(TransitionState.SUCCESS, docId, categoryId, paid))
  }

  // ERROR reports the state before the request: paid true that fails gives isPaid false.
  // documentId and categoryId stay empty.
  private fun onMarkFailed(paid: Boolean, e: Throwable) {
    DebugLog.logException(e)
    resultSubject.o(TransitionResult(TransitionState.ERROR, isPaid = !paid)) // revert state
  }

  // Only the latest docId is matched, and the previous watchSubscription gets j() before it is
  // replaced.
  fun watchDocument(docId: String) {
    watchSubscription?.j()
    watchSubscription =
      observer
        .observe()
        .j2 { matchesDocId(docId, it) }
        .H5(
          {
            onObserved(docId, it)
            return@H5
          },
          { DebugLog.logException(it) }
        )
  }

  private fun matchesDocId(docId: String, o: MarkAsPaidChange): Boolean {
    return o.docId == docId
  }

  // categoryId is left empty here. Only the paid flag and the completion state come from the
  // change.
  private fun onObserved(docId: String, o: MarkAsPaidChange) {
    val state = if (!o.changeCompleted) TransitionState.LOADING else TransitionState.SUCCESS
    resultSubject.o(TransitionResult(state, docId, isPaid = o.isPaid))
  }

  // documentId and categoryId default to empty when the source has no value, as with ERROR and
  // observed results.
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
