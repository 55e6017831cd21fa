/*
 * Loads checkup descriptions from a CheckupDescriptionSource and exposes progress as a State
 * stream that starts at Initial. Each load cancels the previous subscription, emits Loading when
 * the new one subscribes, then emits Loaded with the items, or Failed after logging the error. The
 * BehaviorSubject replays the latest state to new observers, but nothing here saves it across
 * process death.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.io.Serializable

class ProfileCheckupsViewModel(private val contentProvider: CheckupDescriptionSource) : ViewModel() {

    private var disposable: Disposable? = null

    private val stateSubject = BehaviorSubject.createDefault<State>(State.Initial)
    val state: Observable<State> = stateSubject

    fun load() {
        // Disposing first means only the latest load's result can reach the state.
        disposable?.dispose()
        disposable = contentProvider.loadDescriptions()
            .doOnSubscribe { setLoadingState() }
            .subscribe(
                { items -> setLoadedState(items) },
                { error -> setFailedState(error) }
            )
    }

    override fun onCleared() {
        disposable?.dispose()
    }

    // Private

    private fun setLoadingState() {
        stateSubject.onNext(State.Loading)
    }

    private fun setLoadedState(items: List<CheckupDescription>) {
        stateSubject.onNext(State.Loaded(items))
    }

    private fun setFailedState(error: Throwable) {
        DebugLog.logException(error)
        stateSubject.onNext(State.Failed)
    }

    sealed class State : Serializable {

        object Initial : State()

        object Loading : State()

        class Loaded(val items: List<CheckupDescription>) : State()

        object Failed : State()
    }
}
