/*
 * Drives the payment UI for one document. loadDocument fetches the document, asks PayableChecker
 * whether it is payable and publishes a State, remembering the profile and document ids.
 * subscribeToTokens listens to GiniTokenInteractor and emits a Begin transition only for pairs
 * matching those ids. onPayClicked turns the current payable state into a Pay transition. getState
 * and setState carry the ids across restarts so the matching keeps working.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.documents.DocumentsInteractor
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable
import java.io.Serializable

class PaymentPresenter constructor(
    private val documentsInteractor: DocumentsInteractor,
    private val paymentInteractor: GiniTokenInteractor,
    private val supportsPayment: PayableChecker
) : LegacyView {


    /**
     * These hold the running document load and the running token listener; each is replaced when
     * its starter method is called again.
     */
    private var documentSubscription: Disposable? = null
    private var paymentSubscription: Disposable? = null

    /**
     * A BehaviorSubject replays its latest State, so a new subscriber sees Initial before any load
     * finishes.
     */
    private val stateSubject: BehaviorSubject<State> =
        BehaviorSubject.createDefault(State.Initial)
    private val transitionSubject: PublishSubject<Transition> = PublishSubject.create()

    /**
     * Both ids stay null until a load succeeds or setState restores them. Until then,
     * subscribeToTokens drops every event.
     */
    private var profileId: String? = null
    private var documentId: String? = null

    override fun refresh() {
        documentSubscription?.dispose()
        disposePaymentSubscription()
    }

    /**
     * This returns a Pair so that setState can cast it back. Passing any other non-null object to
     * setState throws ClassCastException.
     */
    override fun getState(): Any = profileId to documentId

    override fun setState(state: Any?) {
        @Suppress("UNCHECKED_CAST")
        val pair = state as Pair<String?, String?>

        profileId=pair.first
        documentId=pair.second
    }

    fun getStates(): Observable<State> = stateSubject

    fun getTransitions(): Observable<Transition> = transitionSubject

    fun subscribeToTokens() {
        paymentSubscription?.dispose()
        paymentSubscription = paymentInteractor.observeDocuments().subscribe(
            { (docId, profileId) ->
                val pid = this.profileId ?: return@subscribe
                val did = this.documentId ?: return@subscribe
                // A published pair for another document or profile is ignored. A match emits Begin
                // with the stored ids.
                if (pid == profileId && did == docId) {
                    transitionSubject.onNext(Transition.Begin(pid, did))
                }
            },
            DebugLog::logException
        )
    }

    fun onPayClicked() {
        // Only PayableState carries a payment reference, so a click in any other state emits
        // nothing.
        val currentState = stateSubject.getValue()
        when (currentState) {
            is State.PayableState -> transitionSubject.onNext(
                Transition.Pay(
                    currentState.profileId,
                    currentState.docId,
                    currentState.payRef
                )
            )
            else -> Unit
        }
    }

    fun disposePaymentSubscription() {
        paymentSubscription?.dispose()
    }

    fun loadDocument(documentId: String) {
        documentSubscription?.dispose()
        // The previous load is disposed first, so a slow earlier document cannot overwrite the
        // state of the newer one.
        documentSubscription = documentsInteractor.getDocument(documentId)
            .flatMap { document ->
                supportsPayment.isPayable(document).map { document to it }
            }
            .subscribe({ (document, isPayable) ->
                this.profileId = document.profileId
                // The ids are stored before the state is emitted. A Begin arriving later then
                // matches this document even if it is not payable.
                this.documentId = document.id
                val newState = when {
                    isPayable -> State.PayableState(
                        document.profileId,
                        document.id,
                        document.paymentData!!.reference
                    )
                    else -> State.NotPayableState
                }
                stateSubject.onNext(newState)
            }, DebugLog::logException)
    }

    /**
     * States are Serializable so they can be saved with the UI state. UnavailableState is never
     * emitted by this class.
     */
    sealed class State : Serializable {

        object Initial : State()

        object UnavailableState : State()

        object NotPayableState : State()

        class PayableState internal constructor(
            val profileId: String,
            val docId: String,
            val payRef: String
        ) : State()
    }

    /**
     * Transitions go through a PublishSubject, so a transition emitted while nobody is subscribed
     * is lost.
     */
    sealed class Transition {

        internal class Begin(val profileId: String, val docId: String) : Transition()

        internal class Pay(val profileId: String, val docId: String, val payRef: String) : Transition()
    }
}
