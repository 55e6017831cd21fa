/*
 * Drives the payment review screen. State lives in a BehaviorSubject that starts as Initial and
 * replays the latest value, while one-shot navigation goes through a PublishSubject; both are
 * delivered via singleScheduler. startPayment moves the state to Loading and then to Ready or
 * Failed depending on the provider's payable-data request. Provider status arrives only after
 * startListening, and a bank redirect received while Ready saves the ids to the store and emits
 * BankSelected. restorePendingPayment later reads them back, publishes the document, clears the
 * store and emits Proceed, or Dismissed when nothing was saved.
 */
package de.quaneza.mobile.main.documents.payment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.documents.payment.GiniTokenInteractor
import de.quaneza.mobile.data.documents.payment.PaymentDocumentStore
import de.quaneza.mobile.data.documents.payment.PaymentProvider as DataPaymentProvider
import de.quaneza.mobile.data.documents.payment.PaymentProvider.ProviderStatus
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

class PaymentReviewViewModel(
    private val paymentProvider: DataPaymentProvider,
    private val interactor: GiniTokenInteractor,
    private val store: PaymentDocumentStore,
    private val scheduler: Schedulers
) : LegacyView {
    private var disposables = CompositeDisposable()
    private val stateSubject = BehaviorSubject.createDefault<State>(State.Initial)
    private val transitionSubject = PublishSubject.create<Transition>()

    override fun refresh() {
        // clear() disposes current subscriptions but leaves the container usable, so
        // startListening and startPayment can add new ones afterwards.
        disposables.clear()
        paymentProvider.reset()
    }

    override fun getState() = stateSubject.value

    override fun setState(state: Any?) {
        // The unchecked cast throws for any argument that is not a State, null included.
        publishState(state as State)
    }

    private fun publishState(state: State) {
        stateSubject.onNext(state)
    }

    fun observeState(): Observable<State> = stateSubject.compose(scheduler.singleScheduler())

    fun observeTransitions(): Observable<Transition> =
        transitionSubject.compose(scheduler.singleScheduler())

    fun startListening() {
        paymentProvider.observeStatus()
            .subscribe({ onPaymentEvent(it) }, { DebugLog.logException(it) })
            .addTo(disposables)
    }

    private fun onPaymentEvent(event: ProviderStatus) {
        // Events other than bank redirects, or redirects arriving while Loading, Failed or
        // Initial, are ignored.
        if (event is ProviderStatus.BankRedirectStatus &&
            stateSubject.value is State.Ready
        ) {
            val currentState = stateSubject.value as State.Ready
            // The ids are persisted before navigating so that restorePendingPayment can find them
            // when the user returns from the bank.
            store.save(currentState.profileId, currentState.documentId)
            transitionSubject.onNext(Transition.BankSelected(event.bankName))
        }
    }

    fun restorePendingPayment() {
        // With nothing stored there is no payment to resume, so the screen is dismissed.
        val storedIds = store.getStoredIds() ?: run {
            transitionSubject.onNext(Transition.Dismissed)
            return
        }
        val profileId = storedIds.profileId
        val docId = storedIds.docId
        interactor.publishDocument(docId, profileId)
        // Clearing after publishing means a second restore call emits Dismissed rather than
        // proceeding twice.
        store.reset()
        transitionSubject.onNext(Transition.Proceed(docId, profileId))
    }

    fun startPayment(profileId: String, docId: String, payRef: String) {
        publishState(State.Loading)
        // Only completion or failure matters here; the payable result itself is not read by the
        // view model.
        paymentProvider.getPayableData(payRef)
            .compose(scheduler.completableScheduler())
            .subscribe(
                { onPaymentRequested(profileId, docId) },
                { onPaymentError(it) }
            )
            .addTo(disposables)
    }

    private fun onPaymentRequested(profileId: String, docId: String) {
        publishState(State.Ready(profileId, docId))
    }

    private fun onPaymentError(e: Throwable) {
        DebugLog.logException(e)
        publishState(State.Failed(e))
    }

    /**
     * Failed carries the throwable, so serializing that state depends on the exception being
     * serializable.
     */
    sealed class State : Serializable {
        object Initial : State()
        object Loading : State()
        class Ready(val profileId: String, val documentId: String) : State()
        class Failed(val throwable: Throwable) : State()
    }

    /**
     * Proceed and BankSelected carry the data the screen needs to navigate; Dismissed carries
     * none.
     */
    sealed class Transition : Serializable {
        class Proceed(val docId: String, val profileId: String) : Transition()
        class BankSelected(val bankName: String) : Transition()
        object Dismissed : Transition()
    }
}
