/*
 * Keeps the conversation-detail screen state, IdleState or ConversationLoaded with id and partner
 * name, in a BehaviorSubject seeded from SavedStateHandle, and writes each value seen through
 * state back under KEY_STATE. observeConversation reports a conversation only while its rating is
 * pending. observeConversationClosed reports the loaded conversation and drops back to IdleState
 * when a close event for that id arrives. The three subscriptions are independent: each is
 * replaced by its own method, and all are disposed in onCleared.
 */
package de.quaneza.mobile.data.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.chat.events.ClosedConversation
import de.quaneza.mobile.data.documents.ConversationLookup
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import java.io.Serializable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable

@Scoped
class ConversationDetailViewModel(
    private val interactor: ChatInteractor,
    private val getConversation: ConversationLookup,
    private val savedStateHandle: SavedStateHandle) : ViewModel() {

    private val stateSubject = BehaviorSubject.createDefault(savedStateHandle.get<ConversationDetailState>(KEY_STATE) ?: ConversationDetailState.IdleState)

    /**
     * Saving happens in doOnNext, so only while state has a subscriber, and once per subscriber
     * for each value.
     */
    val state: Observable<ConversationDetailState> = stateSubject.doOnNext(this::saveState)

    sealed class ConversationDetailState : Serializable {
        object IdleState : ConversationDetailState()
        class ConversationLoaded(val conversationId: String, val partnerName: String?) : ConversationDetailState()
    }

    private var conversationSubscription: Disposable? = null
    private var closeSubscription: Disposable? = null
    private var ratingSubscription: Disposable? = null

    override fun onCleared() {
        conversationSubscription?.dispose()
        closeSubscription?.dispose()
        ratingSubscription?.dispose()
    }

    /**
     * Conversations whose rating is not pending pass no state on, and a new call disposes the
     * previous stream first.
     */
    fun observeConversation(conversationId: String) {
        conversationSubscription?.dispose()
        conversationSubscription = getConversation.getConversation(conversationId)
                .filter({ conversation -> conversation.isRatingPending })
                .subscribe(this::emitConversationLoaded, DebugLog::logException)
    }

    private fun emitConversationLoaded(conversation: Conversation) {
        stateSubject.onNext(ConversationDetailState.ConversationLoaded(conversation.id, conversation.partnerName))
    }

    fun markConversationRead(conversationId: String) {
        interactor.markConversationRead(conversationId)
    }

    /**
     * The customer marks the conversation as solved: the chat is asked to close it, and the
     * rating follows once the conversation comes back with its rating pending.
     */
    fun resolve(conversationId: String) {
        interactor.requestClose(conversationId)
    }

    /**
     * While the load stored in closeSubscription is still live, a call returns early even for
     * another id, so ratingSubscription keeps filtering on the first id.
     */
    fun observeConversationClosed(conversationId: String) {
        // Keep an earlier subscription that is still running
        if (closeSubscription != null && !closeSubscription!!.isDisposed) {
            return
        }
        closeSubscription?.dispose()
        ratingSubscription?.dispose()
        val initialSubscription = interactor.loadConversation(conversationId)
                .subscribe(this::emitConversationSelected, DebugLog::logException)
        // closeSubscription holds the load, while ratingSubscription holds the stream of closed
        // conversations.
        closeSubscription = initialSubscription

        ratingSubscription = interactor.observeClosedConversations()
                .filter({ conversation -> matchesConversation(conversationId, conversation) })
                .subscribe(this::onConversationClosed, DebugLog::logException)
    }

    private fun matchesConversation(conversationId: String, conversation: ClosedConversation): Boolean =
            conversation.conversationId == conversationId

    private fun emitConversationSelected(conversation: Conversation) {
        stateSubject.onNext(ConversationDetailState.ConversationLoaded(conversation.id, conversation.partnerName))
    }

    /**
     * Any close event for the watched id resets the screen to IdleState; the content of the event
     * is not used.
     */
    private fun onConversationClosed(ignored: ClosedConversation) {
        stateSubject.onNext(ConversationDetailState.IdleState)
    }

    private fun saveState(state: ConversationDetailState) {
        savedStateHandle[KEY_STATE] = state
    }

    @Scoped
    companion object {
        const val KEY_STATE = "key_state"
    }
}
