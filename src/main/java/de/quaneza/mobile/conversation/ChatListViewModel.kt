/*
 * Loads the chat list through a ConversationListSource and publishes each step as a ChatListResult
 * on a BehaviorSubject, so a new observer at once receives the latest state, starting from
 * INITIAL. Each load disposes and replaces the previous subscription.
 */
package de.quaneza.mobile.conversation

import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.documents.ConversationListSource
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import java.io.Serializable
import io.reactivex.disposables.Disposable

class ChatListViewModel(private val getChatList: ConversationListSource) : LegacyView {

    private val stateSubject = io.reactivex.subjects.BehaviorSubject.createDefault(ChatListResult(State.INITIAL))
    private var subscription: Disposable? = null

    /**
     * The default list is read at each call, so LOADING and ERROR keep the last loaded
     * conversations; after a SUCCESS with three conversations, a failed reload emits LOADING and
     * then ERROR, both still holding those three.
     */
    private fun emitState(state: State, conversations: List<Conversation> = stateSubject.requireValue().conversationList) {
        stateSubject.onNext(
            ChatListResult(state, conversations))
    }

    override fun refresh() { subscription?.dispose() }

    /**
     * Nothing is returned for saving state, and setState below ignores its input.
     */
    override fun getState(): Nothing? = null

    override fun setState(viewState: Any?) {}

    fun getStates(): io.reactivex.subjects.BehaviorSubject<ChatListResult> { return stateSubject }

    fun getSubscription() = subscription

    fun loadChatList() {
        subscription?.dispose()
        subscription = getChatList.getConversations()
            .doOnSubscribe { emitState(State.LOADING) }
            .subscribe({ emitState(State.SUCCESS, it) }) {
                it.logException()
                emitState(State.ERROR)
            }
    }

    fun setSubscription(usecase: Disposable?) {
        subscription = usecase
    }

    class ChatListResult(
        val state: State, val conversationList: List<Conversation> = emptyList(),
    ) : Serializable

    enum class State { INITIAL, LOADING, SUCCESS, ERROR }
}
