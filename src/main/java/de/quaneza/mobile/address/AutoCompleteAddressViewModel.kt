/*
 * Drives address autocomplete. Input is normalised, stored as the current prefix and pushed into a
 * query stream that is debounced, deduplicated and turned into searches whose outcomes are posted
 * as states. observeQueries must run first, because the query subject keeps nothing for late
 * listeners. The legacy view methods save and restore the shared state subject.
 */
package de.quaneza.mobile.address

import androidx.annotation.VisibleForTesting
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable
import java.util.concurrent.TimeUnit

internal class AutoCompleteAddressViewModel(
        private val interactor: AddressInteractor,
        private val formatUseCase: QueryFormatter,
        private val schedulers: Schedulers,
        private val debounceScheduler: Scheduler = io.reactivex.schedulers.Schedulers.io()
) : LegacyView {

    /**
     * Held so that a new keystroke cancels a formatting call that is still pending.
     */
    private var queryDisposable: Disposable? = null
    private var debounceDisposable: Disposable? = null
    /**
     * Starts as INITIAL with an empty prefix and no suggestions, so a current state can always be
     * read.
     */
    private val stateSubject =
            BehaviorSubject.createDefault<StateResult>(StateResult(SearchState.INITIAL, "", listOf()))

    private val querySubject = PublishSubject.create<String>()

    // Unspecified values are taken over from the current state.
    private fun postState(
            state: SearchState,
            currPrefix: String = stateSubject.requireValue().currPrefix,
            suggestions: List<Address> = stateSubject.requireValue().suggestions
    ) {
        stateSubject.onNext(StateResult(state, currPrefix, suggestions))
    }

    override fun refresh() {
        // Only stops the query pipeline; observeQueries has to be called again before searches
        // resume.
        debounceDisposable?.dispose()
    }

    override fun getState(): Any? = stateSubject.requireValue()

    override fun setState(state: Any?) {
        // Any value other than a StateResult makes the cast throw ClassCastException.
        stateSubject.onNext(state as StateResult)
    }

    fun observeState(): Observable<StateResult> = stateSubject

    fun observeQueries() {
        // The stream waits for 300 ms without input, so typing a, ab, abc quickly emits only abc;
        // distinctUntilChanged then skips a query equal to the one before.
        debounceDisposable = querySubject.debounce(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS, debounceScheduler)
                .distinctUntilChanged()
                .compose(schedulers.singleScheduler<String>())
                .doOnNext { postState(SearchState.LOADING) }
                .switchMapSingle { query ->
                    if (query.length < MIN_QUERY_LENGTH) {
                        // Queries shorter than three characters clear the suggestions without a
                        // network call: "ab" ends as SUCCESS with an empty list.
                        Single.just(listOf<Address>())
                    } else {
                        // switchMapSingle drops a pending search once a newer query arrives.
                        interactor.searchAddresses(query).compose(schedulers.applySingle<List<Address>>())
                    }
                }
                .doOnError {
                    // After ERROR is posted, retry resubscribes to the whole chain so later
                    // queries are still searched.
                    DebugLog.logException(it)
                    postState(SearchState.ERROR)
                }
                .retry()
                .compose(schedulers.singleScheduler<List<Address>>())
                .subscribe { postState(SearchState.SUCCESS, suggestions = it) }
    }

    fun onQueryChanged(query: String) {
        queryDisposable?.dispose()
        queryDisposable = formatUseCase.format(query)
                .subscribe { formattedQuery ->
                    stateSubject.requireValue().run {
                        // Changes the prefix in place on the current state object without emitting
                        // a new state.
                        currPrefix = formattedQuery
                        this@AutoCompleteAddressViewModel.querySubject.onNext(formattedQuery)
                    }
                }
    }

    /**
     * Serializable so that getState and setState can save and restore it.
     */
    internal class StateResult(val state: SearchState, var currPrefix: String, val suggestions: List<Address>) : Serializable

    enum class SearchState {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    companion object {
        @VisibleForTesting
        const val DEBOUNCE_MILLIS = 300L

        const val MIN_QUERY_LENGTH = 3
    }
}
