package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.ChatInteractor
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.documents.ConversationListSource
import de.quaneza.mobile.data.util.LegacyView
import k.c.b0
import k.c.f1.b_2
import k.c.u0.c_2

/**
 * Loads the conversations of the given source on request and reloads them
 * whenever the chat reports changed conversations or conversation states.
 */
class ConversationListViewModel(
        private val conversationListUseCase: ConversationListSource,
        private val chatInteractor: ChatInteractor
) : LegacyView {

    /**
     * Stays Initial until loadConversations is first called.
     */
    private val stateSubject = b_2.r8<ConversationListState>(ConversationListState.Initial)
    val stateUpdates: b0<ConversationListState> = stateSubject
    private var conversationListSubscription: c_2? = null
    private var refreshSubscription: c_2? = null

    override var state: Any
        get() {
            onUpdate()
            return Unit
        }
        set(value) {}

    fun onUpdate() {}

    fun loadConversations() {
        conversationListSubscription?.j()
        // Emitted on every call, including reloads from chat changes, so observers see Loading
        // between two Loaded states.
        stateSubject.o(ConversationListState.Loading)
        conversationListSubscription = conversationListUseCase.getConversations().c1(
                this::onConversationsLoaded,
                this::onConversationsError
        )
    }

    override fun refresh() {
        refreshSubscription?.j()
        conversationListSubscription?.j()
    }

    fun observeConversationChanges() {
        // Keep a running subscription instead of subscribing twice
        val disposed = refreshSubscription?.f()
        // Only a result of false returns early; no earlier subscription (null) or true subscribes
        // again.
        if (disposed == false) {
            return
        }
        refreshSubscription = b0.G3(chatInteractor.conversationsChanged(), chatInteractor.conversationStatusChanged())
            .G5(this::onRefreshTick)
    }

    private fun onConversationsLoaded(conversations: List<Conversation>) {
        stateSubject.o(ConversationListState.Loaded(conversations))
    }

    private fun onConversationsError(e: Throwable) {
        stateSubject.o(ConversationListState.Error(e))
    }

    /**
     * The argument is ignored, so every change reloads the full list rather than patching it.
     */
    private fun onRefreshTick(ctx: Any?) {
        loadConversations()
    }

    sealed class ConversationListState {
        object Initial : ConversationListState()
        object Loading : ConversationListState()
        /**
         * An empty list still counts as Loaded, not Error.
         */
        class Loaded(val conversation: List<Conversation>) : ConversationListState()
        class Error(val throwable: Throwable) : ConversationListState()
    }
}
