/*
 * Holds the FAQ screen state. load runs the FAQ fetch and pushes Initial, Loading, Loaded or
 * Failed into a state stream that replays the latest value, while refresh emits a one-off Refresh
 * event on a separate stream. Only the latest load subscription is kept, and it is disposed when
 * the view model is cleared.
 */
package de.quaneza.mobile.data.profile.faq

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.quaneza.mobile.data.profile.faq.FaqGateway.FaqItem
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

@Scoped.ClassOnly
class FaqViewModel(private val getFaqItemsUseCase: GetFaqItemsUseCase) : ViewModel() {
    /**
     * BehaviorSubject hands the latest state to each new subscriber, so a recreated view sees the
     * current state at once.
     */
    private val stateSubject = BehaviorSubject.createDefault<State>(State.Initial)
    /**
     * PublishSubject does not replay, so a Refresh reaches only the observers subscribed when it
     * is emitted.
     */
    private val eventSubject = PublishSubject.create<Transition>()

    private var subscription: Disposable? = null

    override fun onCleared() {
        super.onCleared()

        subscription?.dispose()
    }

    val state: Observable<State>
        get() = stateSubject

    val events: Observable<Transition>
        get() = eventSubject

    fun load(force: Boolean) {
        // Disposing the previous fetch keeps an older, slower result from overwriting the state of
        // this newer load.
        subscription?.dispose()

        subscription = getFaqItemsUseCase.fetchItems(force)
            .doOnSubscribe { stateSubject.onNext(State.Loading) }
            .subscribe(
                { items ->
                    stateSubject.onNext(State.Loaded(items))
                },
                { throwable ->
                    DebugLog.logException(throwable)
                    stateSubject.onNext(State.Failed)
                }
            )
    }

    /**
     * Only emits the event; it does not start a load by itself.
     */
    fun refresh() {
        eventSubject.onNext(Transition.Refresh)
    }

    sealed class State : Serializable {
        object Initial : State()
        object Loading : State()
        class Loaded(val result: List<FaqItem>) : State()
        object Failed : State()
    }

    sealed class Transition : Serializable {
        object Refresh : Transition()
    }

    class Factory(private val getFaqItemsUseCase: GetFaqItemsUseCase) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FaqViewModel(getFaqItemsUseCase) as T
        }
    }
}
