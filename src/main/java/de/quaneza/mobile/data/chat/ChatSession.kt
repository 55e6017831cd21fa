/*
 * Drives one chat conversation: text and documents go out through ChatInteractor, and a
 * BehaviorSubject of StartMessageInfo carries the current conversation id, a message to show and
 * whether attachments are supported. The constructor subscribes to attachment support, and its
 * first value produces the first StartMessageInfo. Later emissions that omit the flag read it from
 * the subject's current value, so they depend on that first one. Posting with no conversation id
 * creates a conversation and adopts its id. The id is the saved state, and setState subscribes to
 * attachment support again after restoring it.
 */
package de.quaneza.mobile.data.chat

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.FeatureState
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.requireValue
import java.io.Serializable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.CompositeDisposable

class ChatSession(
    private var conversationId: String?,
    private var initialMessage: String?,
    private val chatInteractor: ChatInteractor,
    private val profileInteractor: ProfileRepository,
    private val attachSupportUseCase: ChatSupportStateProvider
) : LegacyView {

    /**
     * No seed value, so subscribers see nothing until attachment support reports.
     */
    private val startMessageSubject: BehaviorSubject<StartMessageInfo> = BehaviorSubject.create<StartMessageInfo>()
    val startMessage: Observable<StartMessageInfo> get() = startMessageSubject

    private val disposables: CompositeDisposable = CompositeDisposable()
    val agentJoinedObservable: Observable<PartnerJoined> get() = chatInteractor.agentJoinedObservable
    /**
     * Each read builds a new combineLatest. The profile is taken once, so every conversation
     * update pairs with that first profile, and a null conversationId throws at the !! before
     * anything subscribes.
     */
    val conversationAndProfile: Observable<ProfileConversationPair> get() = Observable.combineLatest(
        profileInteractor.getProfile().take(1L),
        chatInteractor.observeConversation(conversationId!!),
        { profile: Profile, conversation: Conversation -> combineProfileConversation(profile, conversation) })

    val connectionState: Observable<Boolean> get() = chatInteractor.connectionState

    class ProfileConversationPair(val profile: Profile, val conversation: Conversation)

    init {

        subscribeAttachSupport()
    }

    /**
     * clear() disposes the attachment and conversation-creation subscriptions but keeps the
     * container usable, so setState can add to it again.
     */
    override fun refresh() {
        disposables.clear()
    }

    override fun getState(): Any? = conversationId

    /**
     * A non-null state that is not a String makes this cast throw ClassCastException.
     */
    override fun setState(state: Any?) {
        conversationId = state as String?
        subscribeAttachSupport()
    }

    // Without an explicit value the attachment support of the last emitted info is kept
    private fun emitStartMessage(
        conversationId: String?,
        message: String? = null,
        supportsAttachment: Boolean = startMessageSubject.requireValue().supportsAttachment
    ) {

        startMessageSubject.onNext(StartMessageInfo(conversationId, message, supportsAttachment))
    }

    private fun combineProfileConversation(profile: Profile, conversation: Conversation): ProfileConversationPair {
        return ProfileConversationPair(profile, Conversation(conversation))
    }

    private fun subscribeAttachSupport() {
        val subscription = attachSupportUseCase.chatSupportState
                .subscribe(this::onAttachSupportChanged, DebugLog::logException)
        subscription.addTo(disposables)
    }

    /**
     * A stored initialMessage wins over the interactor's pending message and is cleared after one
     * emission. For example, initialMessage "Hi" with ENABLED emits (id, "Hi", true), and a later
     * DISABLED emits (id, the pending message for id, false).
     */
    private fun onAttachSupportChanged(status: FeatureState) {
        if (initialMessage == null) {
            initialMessage = chatInteractor.takePendingMessage(conversationId)
        }
        val conversationId = this.conversationId
        emitStartMessage(conversationId = conversationId, message = initialMessage,
                supportsAttachment = status == FeatureState.ENABLED)
        initialMessage = null
    }

    /**
     * With no id yet, the message creates the conversation and onConversationIdReceived adopts the
     * returned id; otherwise the message goes to the existing conversation.
     */
    private fun postMessage(messageData: MessageData) {
        val conversationId = conversationId
        if (conversationId == null) {
            chatInteractor.createConversation(messageData)
                    .subscribe(this::onConversationIdReceived, DebugLog::logException)
                    .addTo(disposables)
        } else {
            chatInteractor.sendMessage(conversationId, messageData)
        }
    }

    private fun onConversationIdReceived(newConversationId: String) {
        conversationId = newConversationId
        // Announces the new id with no message and keeps the attachment flag that was last
        // emitted.
        emitStartMessage(conversationId = newConversationId)
    }

    fun joinConversation(conversationId: String) {
        chatInteractor.joinConversation(conversationId)
    }

    fun leaveConversation() {
        chatInteractor.leaveConversation(conversationId)
    }

    /**
     * Unlike sendText, this calls the interactor's sendText directly even when conversationId is
     * null, then echoes the message in a new StartMessageInfo.
     */
    fun sendMessage(message: String) {
        chatInteractor.sendText(conversationId, message)
        emitStartMessage(conversationId = conversationId, message = message)
    }

    fun sendTyping() {
        chatInteractor.sendTyping(conversationId)
    }

    fun sendDocument(docId: String, ownerProfileId: String, title: String, message: String) {
        val messageData = DocumentMessageData(message, docId, ownerProfileId, title)
        postMessage(messageData)
    }

    fun sendText(message: String) {
        val messageData = MessageData(message)
        postMessage(messageData)
    }

    class StartMessageInfo(
        val conversationId: String?,
        val message: String? = null,
        val supportsAttachment: Boolean) : Serializable
}
