/*
 * Loads one customer to-do for a fixed profile and to-do id and publishes the progress as a stream
 * of states. load() subscribes to the use case and pushes a loading state on subscription, then
 * either a loaded state carrying the to-do or an error state carrying the throwable. The state
 * stream replays only the latest state to new observers and holds none until load() is first
 * called. onCleared disposes of any pending request.
 */
package de.quaneza.mobile.data.todos

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

@Scoped.ClassOnly
class ToDoDetailViewModel(
  private val profileId: String,
  private val todoId: String,
  private val getTodoUseCase: GetToDoByIdUseCase
) : ViewModel() {
  /// disposable for loading considered CustomerToDo
  private var loadDisposable: Disposable? = null

  /// todo state
  private val stateSubject = BehaviorSubject.create<ToDoDetailState>()

  /// todo transition event
  private val transitionSubject = PublishSubject.create<ToDoDetailTransition>()

  /// encapsulated todos state
  val state: Observable<ToDoDetailState> get() = stateSubject

  /// encapsulated todos transition event
  val transitions: Observable<ToDoDetailTransition> get() = transitionSubject

  private fun onLoadStarted(disposable: Disposable) {
    stateSubject.onNext(ToDoDetailState.ToDoDetailLoadingState)
  }

  private fun onLoadSucceeded(customerToDo: CustomerToDo) {
    stateSubject.onNext(ToDoDetailState.ToDoDetailLoadedState(customerToDo))
  }

  private fun onLoadFailed(exception: Throwable) {
    stateSubject.onNext(ToDoDetailState.ToDoDetailErrorState(exception))
  }

  override fun onCleared() {
    super.onCleared()

    loadDisposable?.dispose()
  }

  /// loads a single CustomerToDo without feedback check
  fun load() {
    // Dropping the previous request first stops a slower earlier response from overwriting the
    // state of a newer load.
    loadDisposable?.dispose()

    // doOnSubscribe runs when the subscription starts, so the loading state is pushed before the
    // result or the error.
    loadDisposable =
      getTodoUseCase
        .getToDoById(profileId, todoId)
        .doOnSubscribe(::onLoadStarted)
        .subscribe(::onLoadSucceeded, ::onLoadFailed)
  }

  sealed class ToDoDetailState {
    object ToDoDetailLoadingState : ToDoDetailState()

    class ToDoDetailLoadedState internal constructor(val customerToDo: CustomerToDo) :
      ToDoDetailState()

    class ToDoDetailErrorState internal constructor(val exception: Throwable) :
      ToDoDetailState()
  }

  sealed class ToDoDetailTransition
}
