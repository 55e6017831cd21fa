/*
 * Holds the benefits screen state in a BehaviorSubject seeded from SavedStateHandle, so a stored
 * state is replayed instead of Idle after recreation. loadBenefits runs the combined use case and
 * emits Loading on subscribe, then ResultState or ErrorState. One-off navigation events use a
 * separate PublishSubject, which replays nothing to late subscribers.
 */
package de.quaneza.mobile.data.profile.benefits

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.Scoped
import de.quaneza.mobile.data.util.logException
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

@Scoped.ClassOnly
class BenefitsViewModel(
  private val savedStateHandle: SavedStateHandle,
  private val getBenefitsWithTariffUseCase: BenefitsWithTariffUseCase
) : ViewModel() {

  private val stateObservable: BehaviorSubject<ViewState> =
    BehaviorSubject.createDefault(
      savedStateHandle.get<ViewState?>(STATE_KEY) ?: ViewState.Idle
    )
  private val events: PublishSubject<Transition2> = PublishSubject.create()
  private var disposable: Disposable? = null

  override fun onCleared() {
    disposable?.dispose()
  }

  fun getState(): Observable<ViewState> =
    stateObservable
      .doOnNext { savedStateHandle.set(STATE_KEY, it) }

  fun getEvents(): Observable<Transition2> = events

  fun loadBenefits(force: Boolean) {
    // Disposing the previous request first lets a repeated call cancel the older one, so only the
    // latest result reaches the state.
    disposable?.dispose()
    disposable = getBenefitsWithTariffUseCase.execute(force)
      .doOnSubscribe { stateObservable.onNext(ViewState.Loading) }
      .subscribe(
        { stateObservable.onNext(ViewState.ResultState(it)) },
        {
          logException(it)
          stateObservable.onNext(ViewState.ErrorState)
        }
      )
  }

  fun dismissTransition() {
    events.onNext(Transition2.Close)
  }

  /**
   * The states must be Serializable because they are stored in SavedStateHandle, so ResultState
   * depends on BenefitsWithTariff staying serializable.
   */
  sealed class ViewState : Serializable {
    object Idle : ViewState()
    object Loading : ViewState()
    object ErrorState : ViewState()
    class ResultState(
      val result: BenefitsWithTariffUseCase.BenefitsWithTariff
    ) : ViewState()
  }

  sealed class Transition2 : Serializable {
    object Close : Transition2()
  }

  companion object {

    const val STATE_KEY = "state_benefits"
  }
}
