/*
 * Marks one fixed document, for one fixed profile, as paid and reports progress as
 * MarkDocumentState values on a subject. Calling markDocument with true runs the use case: it
 * emits MarkingState on subscribe, then MarkedState or FailedState. Calling it with false emits
 * MarkedState at once and does not touch the use case. Only the latest request is kept, because a
 * new call or refresh disposes the previous subscription.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.documents.MarkAsPaidUseCase
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class MarkDocumentPresenter(
        private val docId: String,
        private val profileId: String,
        private val markDocUseCase: MarkAsPaidUseCase
) : LegacyView {
    private var subscription: Disposable? = null
    /**
     * A PublishSubject replays nothing, so observers that subscribe after an emission miss it.
     * InitialState is never emitted here.
     */
    private val stateSubject: PublishSubject<MarkDocumentState> = PublishSubject.create()

    override fun getState(): Any = Unit

    fun observeState(): Observable<MarkDocumentState> = stateSubject

    fun markDocument(markAsPaid: Boolean) {
        if (!markAsPaid) {
            stateSubject.onNext(MarkDocumentState.MarkedState(docId, profileId))
            return
        }

        // Disposing first cancels an earlier request still in flight, so its callbacks can no
        // longer emit a late state.
        subscription?.dispose()
        subscription = markDocUseCase.execute(docId, profileId, markAsPaid)
                .doOnSubscribe(this::onMarkStarted)
                .subscribe(this::onMarkSucceeded, this::onMarkFailed)
    }

    private fun onMarkStarted(disposable: Disposable) {
        stateSubject.onNext(MarkDocumentState.MarkingState)
    }

    private fun onMarkSucceeded() {
        stateSubject.onNext(MarkDocumentState.MarkedState(docId, profileId))
    }

    private fun onMarkFailed(throwable: Throwable) {
        DebugLog.logException(throwable)
        stateSubject.onNext(MarkDocumentState.FailedState)
    }

    override fun refresh() {
        subscription?.dispose()
    }

    override fun setState(state: Any?) {
        // do nothing
    }

    sealed class MarkDocumentState {
        object InitialState : MarkDocumentState()

        object MarkingState : MarkDocumentState()

        object FailedState : MarkDocumentState()

        open class MarkedState(val docId: String, val profileId: String) : MarkDocumentState()
    }
}
