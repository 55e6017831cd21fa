/*
 * Runs searches through a SearchProvider and publishes their progress as SearchState values on a
 * BehaviorSubject, which replays the latest state to new subscribers. The state is restored from
 * SavedStateHandle at construction and written back only as subscribers receive it through
 * stateObservable. Each new search disposes the previous subscription, so only the latest query
 * updates the state.
 */
package de.quaneza.mobile.search

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.Scoped.ClassOnly
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.io.Serializable

@ClassOnly
class SearchViewModel<S, R>(
    private val savedStateHandle: SavedStateHandle,
    private val searchProvider: SearchProvider<S, R>
): ViewModel() {
    private companion object {
        const val STATE_KEY = "search_state"
    }

    enum class SearchStatus { INITIAL, LOADING, SUCCESS, EMPTY, ERROR }

    class SearchState<R1> constructor(
        val state: SearchStatus,
        val result: SearchProvider.Matches<R1> = SearchProvider.Matches(emptyList())
    ) : Serializable

    private val stateSubject: BehaviorSubject<SearchState<R>>

    private var disposable: Disposable? = null

    // Every emitted state is also written to the saved state handle.
    val stateObservable: Observable<SearchState<R>> get() = stateSubject
        .doOnNext {
            savedStateHandle[STATE_KEY] = it
        }

    init {
        val state = savedStateHandle.get<SearchState<R>?>(STATE_KEY)
        // With no saved state, it starts at INITIAL with an empty result.
        stateSubject = BehaviorSubject.createDefault(state ?: SearchState(SearchStatus.INITIAL))
    }

    fun search(searchStr: String) {
        disposable?.dispose()

        disposable = searchProvider.search(searchStr)
            .doOnSubscribe {
                // Fires on subscription, before the provider's work, and keeps the previous result
                // through setState's default.
                setState(SearchStatus.LOADING)
            }
            .subscribe(
                {
                    if (it.matches.isEmpty()) {
                        // EMPTY carries the previous state's result, so observers must rely on the
                        // status, not on the list.
                        setState(SearchStatus.EMPTY)
                    } else {
                        setState(SearchStatus.SUCCESS, it)
                    }
                },
                {
                    it.logException()
                    setState(SearchStatus.ERROR)
                }
            )
    }

    // Without a result the previous state's result is kept.
    private fun setState(
        status: SearchStatus,
        result: SearchProvider.Matches<R> = stateSubject.requireValue().result
    ) {
        stateSubject.onNext(SearchState(status, result))
    }

    @androidx.annotation.CallSuper
    override fun onCleared() {
        // Disposing stops a pending search from emitting into the subject after the model is
        // cleared.
        disposable?.dispose()
    }
}
