/*
 * Loads the actions available for a message and publishes them together with the message and its
 * list position. The PublishSubject keeps nothing, so a result that arrives with no subscriber is
 * lost.
 */
package de.quaneza.mobile.data.chat

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

@Scoped
class MessageActionsViewModel(
    private val getAvailableMessageActionsUseCase: ChatMessageActions
) : ViewModel() {

    private val stateSubject = PublishSubject.create<MessageActionsState>()
    val state: Observable<MessageActionsState> = stateSubject

    private var subscription: Disposable? = null

    sealed class MessageActionsState {
        class ActionsLoaded(val position: Int,
                            val message: Message,
                            val actions: List<ChatMessageActions.MessageAction>
        ) : MessageActionsState()
    }

    override fun onCleared() {
        subscription?.dispose()
    }

    /**
     * Disposing the earlier request first means only the latest message's actions are delivered;
     * errors are only logged and emit no state.
     */
    fun loadActions(position: Int, message: Message) {
        subscription?.dispose()
        subscription = getAvailableMessageActionsUseCase.getActions(message)
                .subscribe({ actions ->
                    onActionsLoaded(position, message, actions)
                }, { throwable ->
                    logError(throwable)
                })
    }

    private fun onActionsLoaded(position: Int, message: Message, actions: List<ChatMessageActions.MessageAction>) {
        // An empty action list emits nothing, so ActionsLoaded always carries at least one action.
        if (!actions.isEmpty()) {
            stateSubject.onNext(MessageActionsState.ActionsLoaded(position, message, actions))
        }
    }

    private fun logError(throwable: Throwable) {
        DebugLog.logException(throwable)
    }
}
