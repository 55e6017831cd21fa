package de.quaneza.mobile.data.chat

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.chat.events.ClosedConversation
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The chat: one ChatSocket for the live events and ConversationApi for the lists, messages, unread
 * counts and reopening. Without a token (device login) the socket signs in with the device id, and
 * the conversations are kept in the device's AnonymousConversationStore instead of the server's
 * lists. Every socket event is applied to one ConversationRegistry, published after each change.
 */
class ChatInteractor(
    gatewayFactory: AuthGatewayFactory,
    private val profileRepository: ProfileRepository,
    endpoint: String,
    private val deviceId: String,
    anonymousStore: AnonymousConversationStore,
    private val schedulers: Schedulers
) {
    private val anonymous = gatewayFactory.authInteractor.needsDeviceLogin()
    private val socket = gatewayFactory.config.userAgent().let { userAgent ->
        if (anonymous) ChatSocket(deviceId, endpoint, userAgent) else ChatSocket(gatewayFactory.authInteractor, endpoint, userAgent)
    }
    private val localConversations = LocalConversationRepository(anonymousStore)
    private val api: ConversationApi = if (anonymous) localConversations else gatewayFactory.create(ConversationApi::class.java)
    private val registry = ConversationRegistry()
    private val registrySubject = BehaviorSubject.create<ConversationRegistry>().toSerialized()
    /** The conversations that a screen has joined: a list refresh keeps their loaded messages. */
    private val joined: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Drafts by conversation id, "" for the conversation not created yet. */
    private val drafts = ConcurrentHashMap<String, String>()
    private val started = AtomicBoolean()

    init {
        socket.messageStream.subscribe { update(it.conversationId) { addMessage(it) } }
        socket.messageUpdateStream.subscribe { update(it.second.conversationId) { updateMessage(it.first, it.second) } }
        socket.conversationStream.subscribe { update(it.id) { upsertConversation(it) } }
        Observable.merge(socket.conversationStatusStream, socket.statusUpdateStream)
            .subscribe { update(it.conversationId) { markConversationRead(it) } }
        socket.partnerJoinedStream.subscribe { update(it.conversationId) { appendPartnerJoined(it) } }
        socket.typingStream.subscribe { update(null) { setPartnerTyping(it, true) } }
        socket.typingDebouncedStream.subscribe { update(null) { setPartnerTyping(it, false) } }
        socket.conversationClosedStream.subscribe { update(it.conversationId) { closeConversation(it.conversationId) } }
        // a reopened conversation and a close request (its rating pending) come back with the list
        Observable.merge(socket.reopenedStream, socket.closeRequestStream)
            .subscribe { fetchConversations().subscribe({}, DebugLog::logException) }
    }

    private fun update(conversationId: String?, change: ConversationRegistry.() -> Unit) {
        try {
            registry.change()
            if (anonymous && conversationId != null) registry.getConversation(conversationId)?.let(localConversations::saveConversation)
        } catch (e: RuntimeException) {
            DebugLog.logException(e)
        }
        registrySubject.onNext(registry)
    }

    /** One socket for the interactor's life; the socket reconnects by itself. */
    private fun connect() {
        if (started.compareAndSet(false, true)) socket.connect()
    }

    fun isSocketConnected(): Boolean = socket.isSocketConnected()

    val connectionState: Observable<Boolean> get() = socket.connectionStateStream.compose(schedulers.singleScheduler())

    val agentJoinedObservable: Observable<PartnerJoined> get() = socket.partnerJoinedStream.compose(schedulers.singleScheduler())

    /**
     * Connects, loads the open conversations, then follows every change. While the socket is
     * connected the registry is live and is followed as it is: a load could land after a change made
     * here (a conversation read) and undo it.
     */
    fun observeRegistry(): Observable<ConversationRegistry> = Observable.defer {
        if (isSocketConnected()) return@defer registrySubject
        connect()
        fetchConversations().ignoreElement().andThen(registrySubject)
    }.compose(schedulers.singleScheduler())

    fun fetchConversations(): Single<List<Conversation>> = api.getOpenConversations().firstOrError()
        .doOnSuccess { fresh -> update(null) { replaceConversations(fresh, joined) } }
        .compose(schedulers.applySingle())

    val archivedConversations: Single<List<Conversation>>
        get() = api.getConversations(true).firstOrError().compose(schedulers.applySingle())

    fun getConversationMessages(conversationId: String): Single<List<Message>> =
        api.getConversation(conversationId).compose(schedulers.applySingle())

    fun reopenConversation(conversationId: String): Completable =
        api.reopenConversation(conversationId).compose(schedulers.completableScheduler())

    fun getUnreadCount(archived: Boolean): Single<UnreadChatData> =
        api.getUnreadCount(archived).compose(schedulers.applySingle())

    fun getAgentsAvailability(): Single<AgentAvailability> = api.getAgentsAvailability().compose(schedulers.applySingle())

    /** Conversations created or joined, closed, reopened or asked to close. */
    fun conversationsChanged(): Observable<*> = Observable.merge<Any>(socket.conversationStream,
        socket.conversationClosedStream, socket.reopenedStream, socket.closeRequestStream)

    /** Read states, from the server and from this device. */
    fun conversationStatusChanged(): Observable<*> = Observable.merge<Any>(socket.conversationStatusStream, socket.statusUpdateStream)

    fun observeMessages(): Observable<Message> = socket.messageStream

    /** Joins the conversation; it follows each change once it is in the registry with its messages. */
    fun observeConversation(conversationId: String): Observable<Conversation> =
        registrySubject.doOnSubscribe { joinConversation(conversationId) }
            .flatMapMaybe { Maybe.fromCallable<Conversation> { it.getConversation(conversationId) } }
            .compose(schedulers.singleScheduler())

    /** The open conversation once its rating is pending (its close was asked for), as the registry follows it. */
    fun loadConversation(conversationId: String): Single<Conversation> =
        registrySubject.flatMapMaybe { Maybe.fromCallable<Conversation> { it.getConversation(conversationId) } }
            .filter { it.isRatingPending && !it.isClosed }.firstOrError().compose(schedulers.applySingle())

    fun observeClosedConversations(): Observable<ClosedConversation> =
        socket.conversationClosedStream.compose(schedulers.singleScheduler())

    /** Keeps [text] as the draft of the conversation (null: the one not created yet). */
    fun sendText(conversationId: String?, text: String) {
        drafts[conversationId ?: ""] = text
    }

    fun takePendingMessage(conversationId: String?): String? = drafts.remove(conversationId ?: "")

    /** Starts a conversation for the active profile and sends it the first message; gives its id. */
    fun createConversation(messageData: MessageData): Single<String> = chatProfile()
        .flatMap { (profileId, name) ->
            Single.create<Conversation> { emitter ->
                connect()
                socket.createConversation(profileId, name) { emitter.onSuccess(it) }
            }
        }
        .map { conversation ->
            joined.add(conversation.id)
            socket.sendMessage(conversation.id, messageData)
            conversation.id
        }
        .compose(schedulers.applySingle())

    private fun chatProfile(): Single<Pair<String, String>> =
        if (anonymous) Single.just(deviceId to ANONYMOUS_NAME)
        else profileRepository.getProfile().firstOrError().map { it.id to (it.displayName ?: "") }

    fun sendMessage(conversationId: String, messageData: MessageData) {
        connect()
        socket.sendMessage(conversationId, messageData)
    }

    /** Opens the conversation on the socket: it comes back with its messages into the registry. */
    fun joinConversation(conversationId: String) {
        joined.add(conversationId)
        connect()
        socket.initConversation(conversationId)
    }

    fun leaveConversation(conversationId: String?) {
        conversationId?.let(joined::remove)
    }

    fun markConversationRead(conversationId: String) = socket.markRead(conversationId)

    fun sendTyping(conversationId: String?) {
        conversationId?.let(socket::sendTyping)
    }

    /** Asks the agent to close the conversation; its rating is asked for when the close request comes back. */
    fun requestClose(conversationId: String) = socket.requestClose(conversationId)

    /** Closes the conversation with the customer's rating (1 to 5), or none when skipped. */
    fun rateConversation(conversationId: String, rating: Int?) = socket.closeConversation(conversationId, rating)

    private companion object {
        const val ANONYMOUS_NAME = "Anonymous Android User"
    }
}
