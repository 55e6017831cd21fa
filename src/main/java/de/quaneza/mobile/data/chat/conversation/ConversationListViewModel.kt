/*
 * Backs a conversation list with a state stream. loadConversations emits Loading, then Loaded or
 * Error from the source. observeConversationChanges reloads on chat change notifications. The two
 * subscriptions are held separately.
 */
package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.ChatInteractor
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.documents.ConversationListSource
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable

/**
 * Loads the conversations of the given source on request and reloads them
 * whenever the chat reports changed conversations or conversation states.
 */
class ConversationListViewModel(
        private val conversationListUseCase: ConversationListSource,
        private val chatInteractor: ChatInteractor
) : LegacyView {

    /**
     * A BehaviorSubject replays the latest state, or Initial before any load, to each new
     * observer.
     */
    private val stateSubject = BehaviorSubject.createDefault<ConversationListState>(ConversationListState.Initial)
    val stateUpdates: Observable<ConversationListState> = stateSubject
    private var conversationListSubscription: Disposable? = null
    private var refreshSubscription: Disposable? = null

    override fun getState(): Any?
        {
            onUpdate()
            return Unit
        }
    override fun setState(state: Any?) {}

    fun onUpdate() {}

    fun loadConversations() {
        // Disposing the earlier load keeps a stale result from replacing a newer state.
        conversationListSubscription?.dispose()
        // Loading is emitted synchronously, before the source is subscribed.
        stateSubject.onNext(ConversationListState.Loading)
        conversationListSubscription = conversationListUseCase.getConversations().subscribe(
                this::onConversationsLoaded,
                this::onConversationsError
        )
    }

    /**
     * Stops both the pending load and change tracking without emitting anything, so observers keep
     * the last state.
     */
    override fun refresh() {
        refreshSubscription?.dispose()
        conversationListSubscription?.dispose()
    }

    fun observeConversationChanges() {
        // Keep a running subscription instead of subscribing twice
        val disposed = refreshSubscription?.isDisposed()
        if (disposed == false) {
            return
        }
        // Every emission from either stream, whatever its value, triggers a full reload.
        refreshSubscription = Observable.merge(chatInteractor.conversationsChanged(), chatInteractor.conversationStatusChanged())
            .subscribe(this::onRefreshTick)
    }

    private fun onConversationsLoaded(conversations: List<Conversation>) {
        stateSubject.onNext(ConversationListState.Loaded(conversations))
    }

    private fun onConversationsError(e: Throwable) {
        stateSubject.onNext(ConversationListState.Error(e))
    }

    private fun onRefreshTick(ctx: Any?) {
        loadConversations()
    }

    sealed class ConversationListState {
        object Initial : ConversationListState()
        object Loading : ConversationListState()
        class Loaded(val conversation: List<Conversation>) : ConversationListState()
        class Error(val throwable: Throwable) : ConversationListState()
    }
}
