package de.quaneza.mobile.data.todos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

@Scoped.ClassOnly
class ToDosViewModel(
  private val profileUseCase: ProfileFetcher,
  private val getToDosUseCase: GetToDosUseCase,
  private val getToDoUseCase: GetToDoByIdUseCase,
  private val feedbackUseCase: VisaFeedbackUseCase
) : ViewModel() {
  /// disposable for loading all ToDos
  private var profileDisposable: Disposable? = null

  /// disposable for loading / checking considered CustomerToDo
  private var todoDisposable: Disposable? = null

  /// todos state
  private val stateSubject =
    BehaviorSubject.createDefault<ToDosState>(ToDosState.ToDosInitialState)

  /// todos transition event
  private val transitionSubject = PublishSubject.create<ToDosTransition>()

  /// encapsulated todos state
  val state: Observable<ToDosState> get() = stateSubject

  /// encapsulated todos transition event
  val transitions: Observable<ToDosTransition> get() = transitionSubject

  /// loads all ToDos for the retrieved profile
  fun loadToDos(refresh: Boolean) {
    // Cancels any running load first, so an older, slower response cannot overwrite the state of a
    // newer call.
    profileDisposable?.dispose()

    profileDisposable =
      profileUseCase
        .fetchProfile(false)
        .flatMap { loadToDosForProfile(refresh, it) }
        .doOnSubscribe(::onLoadStarted)
        .subscribe(::onToDosLoaded, ::onLoadFailed)
  }

  private fun loadToDosForProfile(refresh: Boolean, profile: Profile) =
    getToDosUseCase.getToDos(profile.id, refresh)

  private fun onLoadStarted(disposable: Disposable) {
    stateSubject.onNext(ToDosState.ToDosLoadingState)
  }

  private fun onToDosLoaded(todos: List<CustomerToDo>) {
    // An empty list is still a successful load, with isEmpty true, not an error.
    stateSubject.onNext(ToDosState.ToDosLoadedState(todos.isEmpty(), todos))
  }

  private fun onLoadFailed(exception: Throwable) {
    DebugLog.logException(exception)
    stateSubject.onNext(ToDosState.ToDosErrorState)
  }

  /// selects the given CustomerToDo
  /// only CustomerToDo in state CUSTOMER_ACTION_REQUIRED will be selected
  fun selectToDo(todo: CustomerToDo) {
    if (todo.state != ToDoState.CUSTOMER_ACTION_REQUIRED) return

    // UnsupportedToDo is checked first so it gets its own transition instead of the generic one.
    if (todo is UnsupportedToDo) transitionSubject.onNext(ToDosTransition.SelectUnsupportedToDoTransition(todo))
    else transitionSubject.onNext(ToDosTransition.SelectToDoTransition(todo))
  }

  /// loads a single CustomerToDo including a check for a needed VisaFeedback, no transition will be fired on failure
  /// -> FeedbackTransition transition, if the CustomerToDo is a VisaToDo, telling whether a feedback is needed
  fun loadToDo(profileId: String, todoId: String) {
    todoDisposable?.dispose()

    todoDisposable =
      getToDoUseCase
        .getToDoById(profileId, todoId)
        .filter(::isVisaToDo)
        .flatMap { todo ->
          this.fetchFeedbackNeeded(todo)
        }
        .subscribe(::onFeedbackChecked, ::onFeedbackFailed)
  }

  // region visa feedback

  /// checks whether the given CustomerToDo is a VisaToDo
  private fun isVisaToDo(todo: CustomerToDo) = todo is VisaToDo

  /**
   * Converted to a Maybe so it can be chained after the filtered Maybe.
   */
  private fun fetchFeedbackNeeded(todo: CustomerToDo) =
    feedbackUseCase.shouldShowVisaFeedback().toMaybe()

  private fun onFeedbackChecked(feedbackNeeded: Boolean) {
    transitionSubject.onNext(ToDosTransition.FeedbackTransition(feedbackNeeded))
  }

  /**
   * Only logged; state and transitions stay unchanged, as loadToDo promises.
   */
  private fun onFeedbackFailed(exception: Throwable) {
    DebugLog.logException(exception)
  }

  // endregion

  /// clears selected CustomerToDo
  /// causes a ResetTransition transition.
  fun clearSelection() {
    transitionSubject.onNext(ToDosTransition.ResetTransition)
  }

  /**
   * Disposes both chains so no callback pushes into the subjects after the ViewModel is gone.
   */
  override fun onCleared() {
    super.onCleared()

    profileDisposable?.dispose()
    todoDisposable?.dispose()
  }

  sealed class ToDosState {
    object ToDosInitialState : ToDosState()

    object ToDosLoadingState : ToDosState()

    class ToDosLoadedState internal constructor(
      val isEmpty: Boolean,
      val todos: List<CustomerToDo>
    ) : ToDosState()

    object ToDosErrorState : ToDosState()
  }

  sealed class ToDosTransition {
    object ResetTransition : ToDosTransition()

    // generic CustomerToDo selection
    class SelectToDoTransition internal constructor(val customerToDo: CustomerToDo) :
      ToDosTransition()

    // VisaFeedback transition
    class FeedbackTransition internal constructor(val isFeedbackNeeded: Boolean) :
      ToDosTransition()

    // selection of an UnsupportedToDo
    class SelectUnsupportedToDoTransition internal constructor(val customerToDo: CustomerToDo) :
      ToDosTransition()
  }

  class ToDosViewModelFactory(
    private val profileUseCase: ProfileFetcher,
    private val getToDosUseCase: GetToDosUseCase,
    private val getToDoUseCase: GetToDoByIdUseCase,
    private val visaFeedbackUseCase: VisaFeedbackUseCase
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
      ToDosViewModel(profileUseCase, getToDosUseCase, getToDoUseCase, visaFeedbackUseCase) as T
  }
}
