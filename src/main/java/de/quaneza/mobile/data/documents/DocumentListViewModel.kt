/*
 * Loads documents for a list of category ids together with whether payment is supported, and
 * publishes each phase as a StateResult through a BehaviorSubject that starts at INITIAL.
 * loadDocuments cancels any earlier load, emits LOADING while keeping the previous items and
 * payment flag, then replaces them on success or keeps them under ERROR on failure. getState and
 * setState hand the current StateResult out and put it back. observeUnreadChanges merges paid and
 * document change notifications into one throttled Unit stream.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.documents.payment.SupportsPaymentUseCase
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable
import java.io.Serializable
import java.util.concurrent.TimeUnit

internal class DocumentListViewModel(
    private val documentFilteredListUseCase: DocumentListLoader,
    private val markAsPaidObserver: PaidChangeObserver,
    private val unreadDocObserver: DocumentChangeNotifier,
    private val profileSupportsPaymentFeatureUseCase: SupportsPaymentUseCase,
    private val schedulers: Schedulers
) : LegacyView {

    enum class LoadState {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * Serializable so the value returned by getState can be stored and later passed back to
     * setState.
     */
    class StateResult(
        val state: LoadState,
        val items: List<DocumentItem> = emptyList(),
        val supportsPayment: Boolean = false
    ) : Serializable

    private val stateSubject = BehaviorSubject.createDefault(
        StateResult(
            LoadState.INITIAL
        )
    )
    private var disposable: Disposable? = null

    val stateStream: Observable<StateResult>
        get() = stateSubject

    /**
     * Defaults read the current value, so emit(LOADING) still carries earlier results; after a
     * SUCCESS with 5 items, LOADING also holds those 5.
     */
    private fun emit(
        state: LoadState,
        items: List<DocumentItem> = stateSubject.requireValue().items,
        supportsPayment: Boolean = stateSubject.requireValue().supportsPayment
    ) {
        stateSubject.onNext(StateResult(state, items, supportsPayment))
    }

    override fun refresh() {
        disposable?.dispose()
    }

    override fun getState(): Any? {
        return stateSubject.getValue()
    }

    /**
     * Null or any other type is ignored, leaving the current state unchanged.
     */
    override fun setState(state: Any?) {
        (state as? StateResult)?.let {
            stateSubject.onNext(it)
        }
    }

    fun loadDocuments(docList: List<String>) {

        // An empty list makes no request: it emits SUCCESS with no items but keeps the payment
        // flag from the previous state.
        if (docList.isEmpty()) {
            disposable?.dispose()
            emit(LoadState.SUCCESS, emptyList())
            return
        }

        // Disposing first stops an older, slower response from overwriting the result of this
        // newer request.
        disposable?.dispose()

        emit(LoadState.LOADING)

        // zip waits for both sources, and a failure in either goes to the error branch, which
        // keeps the previous items.
        disposable = Single.zip(
            documentFilteredListUseCase.loadDocuments(categoryIds = docList),
            profileSupportsPaymentFeatureUseCase.isSupported(),
            { list, b -> list to b }
        )
            .subscribe(
                { (data, supportsPayment) ->
                    emit(LoadState.SUCCESS, data, supportsPayment)
                },
                {
                    DebugLog.logException(it)
                    emit(LoadState.ERROR)
                }
            )
    }

    /**
     * throttleWithTimeout emits only after 200 ms without a new event, so events at 0, 100 and 250
     * ms produce one Unit at about 450 ms.
     */
    fun observeUnreadChanges(): Observable<Unit> {
        return Observable.merge(markAsPaidObserver.observe(), unreadDocObserver.observeChanges())
            .throttleWithTimeout(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
            .compose(schedulers.singleScheduler())
            .map { Unit }
    }

    private companion object {
        @Deprecated("This goes away, whenever we get proper delta updates from BE.")
        internal const val DEBOUNCE_MILLIS = 200L
    }
}
