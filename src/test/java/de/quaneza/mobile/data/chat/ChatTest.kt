/*
 * Drives the chat stack against the BackendRule backend: ChatInteractor, ChatSession, unread
 * counting and the archive use cases. gateways() builds an AuthGatewayFactory that is either
 * signed in or device-only, each over its own preferences file, so the customer, agent and device
 * roles keep separate tokens and profile ids. The agent side talks through a ChatSocket directly.
 * One test follows a conversation from its first message through agent join, reply, unread count,
 * rating into the archive and reopening. The other covers the device-id path, where drafts are
 * kept on the device.
 */
package de.quaneza.mobile.data.chat

import android.app.Application
import android.content.Context
import backend.Store
import de.quaneza.mobile.conversation.ChatConversationListSource
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.ExecutorSchedulers
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.auth.AuthManager
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.data.auth.ProfileIdStore
import de.quaneza.mobile.data.auth.Token
import de.quaneza.mobile.data.chat.conversation.ArchivedConversationsUseCase
import de.quaneza.mobile.data.chat.conversation.ReopenConversationUseCase
import de.quaneza.mobile.data.notifications.PushDataSource
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.util.DeviceIdProvider
import de.quaneza.mobile.data.util.EncryptedPreferences
import de.quaneza.mobile.data.util.FeatureState
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.UserAgentProvider
import io.reactivex.Observable
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatTest {
    companion object {
        /**
         * One backend for the class, shared by both tests.
         */
        @ClassRule @JvmField val backend = BackendRule()
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Main-thread work runs inline, so subscribers see values on the test thread.
     */
    @Before fun mainThreadRunsInline() = RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    @After fun reset() = RxAndroidPlugins.reset()

    /**
     * Waits for the first value that passes test, failing after ten seconds instead of hanging
     * when none arrives.
     */
    private fun <T> Observable<T>.first(test: (T) -> Boolean): T = filter(test).timeout(10, TimeUnit.SECONDS).blockingFirst()

    /** Joined as ServiceLocator2 joins auth and the chat's gateway factory; signed in when [email] is given. */
    private fun gateways(email: String?, password: String, store: String): AuthGatewayFactory {
        // store names the preferences file, keeping each role's credentials apart.
        val secure = EncryptedPreferences(context, store)
        // The manager and the interactor get separate AuthStore objects over the same preferences.
        val manager = AuthManager(AuthStore(secure))
        val auth = AuthInteractor(DefaultSchedulers(), AuthStore(secure), DeviceIdProvider(SharedPreferencesStore(context, "permanent_store")), manager)
        val config = UserAgentProvider(context, backend.url)
        auth.initGateway(config)
        // Marked logged in either way; with no email no token is set, which leaves the interactor
        // needing device login.
        auth.markLoggedIn()
        // Only the access token comes from backend.signIn; the refresh slot gets a placeholder
        // string.
        if (email != null) manager.setToken(Token(backend.signIn(email, password), "unused"))
        return AuthGatewayFactory(config, auth, ProfileIdStore(secure))
    }

    /**
     * Reads the profile id from the same preferences file the factory was built with.
     */
    private fun profiles(factory: AuthGatewayFactory, store: String) =
        ProfileRepository(factory, DefaultSchedulers(), ProfileIdStore(EncryptedPreferences(context, store)))

    /** As ServiceLocator2.provideChatInteractor builds it. */
    private fun chat(factory: AuthGatewayFactory, profiles: ProfileRepository) = ChatInteractor(factory, profiles, backend.url,
        "device-1", AnonymousConversationStore(SharedPreferencesStore(context, "chat")), ExecutorSchedulers())

    @Test
    fun conversationRunsFromTheFirstMessageToTheRatedArchiveAndIsReopened() {
        val customer = gateways(Store.DEMO_EMAIL, Store.DEMO_PASSWORD, "customer")
        val profiles = profiles(customer, "customer")
        val chat = chat(customer, profiles)
        // The agent signs in with its own store and connects by socket, outside ChatInteractor.
        val agent = ChatSocket(gateways(Store.AGENT_EMAIL, Store.AGENT_PASSWORD, "agent").authInteractor, backend.url, "agent")
        // Subscribed before connect, so no conversation offer is missed.
        val offered = agent.conversationStream.test()
        agent.connect()
        // Waits until the agent's socket reports it is connected.
        agent.connectionStateStream.first { it }
        // Kept subscribed for the whole test and checked later for errors.
        val registry = chat.observeRegistry().test()
        chat.connectionState.first { it }
        assertTrue(AgentAvailabilityUseCase(chat).agentAvailability.blockingFirst().available)

        // the chat screen: the first message starts the conversation, which the agent is offered and takes over
        val session = ChatSession(null, null, chat, profiles, ChatSupportStateProvider(customer.authInteractor))
        val joined = session.agentJoinedObservable.test()
        session.sendText("Is my invoice paid?")
        // startMessage first emits without an id and then again once the server has created the
        // conversation.
        val start = session.startMessage.first { it.conversationId != null }
        val id = start.conversationId!!
        assertTrue(start.supportsAttachment)
        // The agent's first offer is the conversation the customer just started.
        assertEquals(id, offered.awaitCount(1).values()[0].id)
        assertTrue(ChatConversationListSource(chat).getConversations().blockingGet().any { it.id == id })
        // opening it joins it: the own message comes back as the server's copy, not as a second one
        session.conversationAndProfile.first { pair -> pair.conversation.messages.map { it.messageId.startsWith("tmp_") } == listOf(false) }
        // The agent takes over the conversation, which the customer's session reports as the agent
        // joining.
        agent.initConversation(id)
        assertEquals("agent-lea", joined.awaitCount(1).values()[0].partner!!.id)
        // The second offer carries the customer's single message.
        assertEquals("Is my invoice paid?", offered.awaitCount(2).values()[1].messages.single().getContent())

        agent.sendMessage(id, MessageData("Yes, yesterday."))
        val conversation = session.conversationAndProfile.first { it.conversation.lastMessage?.getContent() == "Yes, yesterday." }.conversation
        assertEquals(listOf("Is my invoice paid?", "Yes, yesterday."), conversation.messages.map { it.getContent() })
        // partnerName comes from the agent, and the customer's message is authored by profile
        // p-anna.
        assertEquals("Lea from Service" to "p-anna", conversation.partnerName to conversation.messages[0].author.id)
        assertFalse(conversation.isRead)
        registry.assertNoErrors()

        // the unread answer is counted until the conversation is read
        val noPushes = object : PushDataSource { override fun observePushData() = Observable.never<PushDataSource.PushData>() }
        // With a push source that never emits, the counts come only from the chat.
        val counts = UnreadCountWatcher("p-anna", chat, noPushes)
        // One unread open conversation and none archived before it is read.
        assertEquals(1 to 0, counts.observeUnreadCounts().blockingFirst().let { it.openCount to it.archivedCount })
        val readByCustomer = agent.conversationStatusStream.test()
        chat.markConversationRead(id)
        // Waits until the agent sees the read status, so the recount cannot run before the backend
        // has it.
        readByCustomer.awaitCount(1)
        assertEquals(0, counts.observeUnreadCounts().blockingFirst().openCount)
        // The cached unreadCounts stream must agree with a fresh count.
        assertEquals(0, counts.unreadCounts.blockingFirst().openCount)

        // rating closes it into the archive; reopening brings it back to the open list
        val closed = chat.observeClosedConversations().test()
        // Rating the conversation closes it, which shows up on the closed stream.
        chat.rateConversation(id, 5)
        assertEquals(id, closed.awaitCount(1).values()[0].conversationId)
        assertFalse(chat.fetchConversations().blockingGet().any { it.id == id })
        val archived = ArchivedConversationsUseCase(chat).getConversations().blockingGet()
        // The size of 2 counts this conversation plus one other already in the archive.
        assertTrue(archived.single { it.id == id }.isClosed && archived.size == 2)
        // Subscribed before reopening so the change notice is caught.
        val changes = chat.conversationsChanged().test()
        ReopenConversationUseCase(chat).reopen(id).blockingAwait()
        changes.awaitCount(1)
        assertTrue(chat.fetchConversations().blockingGet().single { it.id == id }.let { !it.isClosed })
        // Disconnects the agent's socket at the end of the test.
        agent.disconnect()
    }

    @Test
    fun withoutATokenTheChatRunsOnTheDeviceIdAndKeepsItsConversationsAndDraftsOnTheDevice() {
        // No email means no token, so the factory runs on the device id.
        val device = gateways(null, "", "device")
        assertTrue(device.authInteractor.needsDeviceLogin())
        val chat = chat(device, profiles(device, "device"))
        val attach = ChatSupportStateProvider(device.authInteractor)
        // Chat support comes out HIDDEN for a device login.
        assertEquals(FeatureState.HIDDEN, attach.chatSupportState.blockingGet())

        // a draft handed to the session comes back once, to the next session of that conversation
        ChatSession(null, null, chat, profiles(device, "device"), attach).sendMessage("Hello, I have a")
        // A new session on the same conversation picks up the draft left by the one before.
        val next = ChatSession(null, null, chat, profiles(device, "device"), attach)
        // The draft comes back, and attachments are not offered without a signed-in user.
        assertEquals("Hello, I have a" to false, next.startMessage.blockingFirst().let { it.message to it.supportsAttachment })
        // A third session finds no draft, so a draft is handed out once.
        assertNull(ChatSession(null, null, chat, profiles(device, "device"), attach).startMessage.blockingFirst().message)

        next.sendText("Hello, I have a question")
        val id = next.startMessage.first { it.conversationId != null }.conversationId!!
        // Waits until the server's copy of the message, without a tmp_ id, has arrived.
        chat.observeConversation(id).first { it.messages.any { m -> m.messageId.startsWith("tmp_").not() } }
        val stored = chat.fetchConversations().blockingGet().single { it.id == id }
        // The author is "device-1", the device id given to the chat.
        assertEquals("device-1" to "Hello, I have a question", stored.messages.single().let { it.author.id to it.getContent() })
        // A text message offers only COPY.
        assertEquals(listOf(ChatMessageActions.MessageAction.COPY), ChatMessageActions().getActions(stored.messages[0]).blockingGet())
        // A message that is only blank space offers no actions.
        assertTrue(ChatMessageActions().getActions(MessageText(" ")).blockingGet().isEmpty())
    }
}
