package de.quaneza.mobile.conversation

import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.documents.ConversationListSource
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import java.io.Serializable
import k.c.u0.c_2

class ChatListViewModel(private val getChatList: ConversationListSource) : LegacyView {

    /**
     * Seeded with an INITIAL result that has an empty list.
     */
    private val stateSubject = k.c.f1.b_2.r8(ChatListResult(State.INITIAL))
    private var subscription: c_2? = null

    /**
     * Defaults to the last emitted list, so LOADING and ERROR keep the conversations shown before.
     */
    private fun emitState(state: State, conversations: List<Conversation> = requireValue(stateSubject).conversationList) {
        stateSubject.o(
            ChatListResult(state, conversations))
    }

    override fun refresh() { subscription?.j() }

    /**
     * Nothing is saved, and setState ignores its input.
     */
    override fun getState(): Nothing? = null

    override fun setState(viewState: Any?) {}

    fun getStates(): k.c.f1.b_2<ChatListResult> { return stateSubject }

    fun getSubscription() = subscription

    fun loadChatList() {
        subscription?.j()
        // Overwrites the previous handle, so getSubscription returns only the latest load.
        subscription = getChatList.getConversations()
            .W { emitState(State.LOADING) }
            .c1({ emitState(State.SUCCESS, it) }) {
                // Logged, then emitted as ERROR with the last conversation list kept.
                it.logException()
                emitState(State.ERROR)
            }
    }

    fun setSubscription(usecase: c_2?) {
        subscription = usecase
    }

    class ChatListResult(
        val state: State, val conversationList: List<Conversation> = emptyList(),
    ) : Serializable

    enum class State { INITIAL, LOADING, SUCCESS, ERROR }
}
