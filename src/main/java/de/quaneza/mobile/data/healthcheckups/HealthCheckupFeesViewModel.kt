/*
 * Loads the regulated fees of one checkup through the repository, flattens them into display rows,
 * and publishes the load progress as a state stream; export and print requests go out on a
 * separate action stream. The starting state comes from the SavedStateHandle if one was saved,
 * otherwise INITIAL, and only loadFees moves it on. Each state is written back to the handle only
 * while someone subscribes to stateStream, because the write happens in doOnNext.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import de.quaneza.mobile.data.util.logging.stateKey
import java.io.Serializable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class HealthCheckupFeesViewModel(
  private val checkupId: String,
  private val checkupInteractor: CheckupRepository,
  private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

  class FeesState(
    val state: LoadState,
    val regulatedFeesInfo: List<RegulatedFee> = emptyList(),
  ) : Serializable

  enum class LoadState {
    INITIAL,
    LOADING,
    SUCCESS,
    ERROR
  }

  data class RegulatedFee(
    val title: String?,
    val cypher: String,
    val desc: String
  ) : Serializable

  enum class FeeAction { EXPORT, PRINT }

  /**
   * A BehaviorSubject replays the latest state to new subscribers, so a restored screen sees the
   * last state at once.
   */
  private val state: BehaviorSubject<FeesState> =
    BehaviorSubject.createDefault(
      savedStateHandle.get<FeesState>(stateKey()) ?: FeesState(state = LoadState.INITIAL)
    )
  /**
   * A PublishSubject does not replay, so an action that is emitted while nobody subscribes is
   * lost.
   */
  private val transitions = PublishSubject.create<FeeAction>()
  private var subscription: Disposable? = null

  override fun onCleared() {
    subscription?.dispose()
  }

  // ***************
  // Observe-ables
  // ***************

  /**
   * Obtain the state stream for this ViewModel
   */
  fun stateStream(): Observable<FeesState> =
    state.doOnNext { savedStateHandle[stateKey()] = it }

  /**
   * Obtain the transition stream for this ViewModel
   */
  fun transitionStream(): Observable<FeeAction> = transitions

  // ***************
  // Actions
  // ***************

  /**
   * Request loading of health checkup fees information
   */
  fun loadFees() {
    // Disposes any earlier load first, so an older response cannot overwrite the state of this
    // newer request.
    subscription?.dispose()
    state.onNext(FeesState(state = LoadState.LOADING))
    subscription = checkupInteractor.getRegulatedFees(checkupId)
      .subscribe(
        { checkupFees ->
          val multipleFeesSets = checkupFees.size > 1
          val uiFees = mutableListOf<RegulatedFee>()
          checkupFees.forEach { fees ->
            val title = if (multipleFeesSets) fees.title else null
            fees.fees.forEach { fee ->
              uiFees.add(
                RegulatedFee(
                  title = title,
                  cypher = fee.cypher,
                  desc = fee.description
                )
              )
            }
          }
          state.onNext(
            FeesState(
              state = LoadState.SUCCESS,
              regulatedFeesInfo = uiFees
            )
          )
        },
        { e ->
          logException(e)
          // The error state carries an empty list, so later export and print requests are dropped.
          state.onNext(FeesState(state = LoadState.ERROR))
        }
      )
  }

  /**
   * Request the export transition for this health checkup fees view model
   */
  fun requestExport() {
    // The action is emitted only when the current state holds at least one fee row; otherwise the
    // request is ignored.
    if (state.requireValue()?.regulatedFeesInfo?.isNotEmpty() == true) {
      transitions.onNext(FeeAction.EXPORT)
    }
  }

  /**
   * Request the print transition for this health checkup fees view model
   */
  fun requestPrint() {
    if (state.requireValue()?.regulatedFeesInfo?.isNotEmpty() == true) {
      transitions.onNext(FeeAction.PRINT)
    }
  }
}
