/*
 * Backs a checkup list screen. load asks the use case for checkups and pushes Refreshing, then
 * Loaded or Failed, into a BehaviorSubject. Each emitted state is written back to the
 * SavedStateHandle as subscribers receive it. Because the subject is seeded from that handle, a
 * recreated view model resumes at its last saved state. Navigation events go through a
 * PublishSubject, so only observers already subscribed see them.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import de.quaneza.mobile.data.util.logging.stateKey
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

@Scoped.ClassOnly
class CheckupDetailViewModel(
    private val useCase: CheckupsListUseCase,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    private var disposable: Disposable? = null

    private val stateSubject = BehaviorSubject.createDefault<UiState>(
        savedStateHandle.get<UiState>(stateKey()) ?: UiState.Loading(true)
    )
    /**
     * Saving happens in doOnNext, so it runs only while something subscribes, and it runs once per
     * subscriber for each state.
     */
    val state: Observable<UiState> = stateSubject.doOnNext { persistState(it) }

    private val transitionSubject = PublishSubject.create<Transition>()
    val transitions: Observable<Transition> = transitionSubject

    private fun persistState(state: UiState) {
        savedStateHandle.set(stateKey(), state)
    }

    override fun onCleared() {
        disposable?.dispose()
    }

    fun load(refresh: Boolean) {
        // The current value is never null because the subject is created with a default. The
        // enabled flag is carried over until a result arrives.
        stateSubject.onNext(UiState.Refreshing(stateSubject.value!!.isEnabled))
        // Dropping the earlier subscription keeps a stale response from overwriting the result of
        // this newer load.
        disposable?.dispose()

        disposable = useCase.load(refresh)
            .subscribe(
                { result -> setLoadedState(result) },
                { error -> setFailedState(error) }
            )
    }

    private fun setLoadedState(result: CheckupsListUseCase.AvailableCheckups) {
        // This is the only place the enabled flag is replaced; it comes from the result's
        // availability.
        stateSubject.onNext(UiState.Loaded(result.availability.isEnabled, result.checkups))
    }

    private fun setFailedState(error: Throwable) {
        DebugLog.logException(error)
        // A failure keeps the enabled flag of whatever state came before it.
        stateSubject.onNext(UiState.Failed(stateSubject.value!!.isEnabled))
    }

    fun selectCheckup(checkup: HealthCheckup) {
        transitionSubject.onNext(Transition.Select(checkup))
    }

    fun dismiss() {
        transitionSubject.onNext(Transition.Dismiss)
    }

    fun close() {
        transitionSubject.onNext(Transition.Close)
    }

    sealed class UiState(val isEnabled: Boolean) : Serializable {

        class Loading(isEnabled: Boolean) : UiState(isEnabled)

        class Refreshing(isEnabled: Boolean) : UiState(isEnabled)

        class Loaded(isEnabled: Boolean, val checkups: List<HealthCheckup>) : UiState(isEnabled)

        class Failed(isEnabled: Boolean) : UiState(isEnabled)
    }

    sealed class Transition {

        class Select(val checkup: HealthCheckup) : Transition()

        object Dismiss : Transition()

        object Close : Transition()
    }
}
