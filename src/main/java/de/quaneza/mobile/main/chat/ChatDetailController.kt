/*
 * Runs one chat conversation screen: it shows the message list, the input field, document
 * attachment and a toolbar action for resolving the conversation. Control starts when
 * ChatSession's startMessage stream reaches onSessionState, which either shows a greeting for a
 * new conversation or calls observeConversation; each conversationAndProfile result then goes
 * through onConversationLoaded, which fills the adapter, sets the title and toolbar, restores
 * scroll and sends any pending document. Mutable fields such as pendingDocument, listState,
 * pendingScrollState and the args-held conversation id are shared across these callbacks, and the
 * id is written into args the first time a new conversation loads. The lateinit views bound in
 * onViewCreated must be set before any stream subscribed in onAttach delivers a value.
 */
package de.quaneza.mobile.main.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.TooltipCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.AttachDocumentToChatEvent
import de.quaneza.mobile.analytics.events.ConversationResolveEvent
import de.quaneza.mobile.analytics.events.ConversationStartEvent
import de.quaneza.mobile.analytics.events.DocumentAttachedEvent
import de.quaneza.mobile.analytics.events.FaqOpenEvent
import de.quaneza.mobile.data.chat.AgentAvailabilityController
import de.quaneza.mobile.data.chat.AgentAvailabilityController.AgentAvailabilityState
import de.quaneza.mobile.data.chat.AgentAvailabilityUseCase
import de.quaneza.mobile.data.chat.ChatMessageActions
import de.quaneza.mobile.data.chat.ChatSession
import de.quaneza.mobile.data.chat.ChatSupportStateProvider
import de.quaneza.mobile.data.chat.ChatViewModel
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.chat.ConversationDetailViewModel
import de.quaneza.mobile.data.chat.ConversationDetailViewModel.ConversationDetailState
import de.quaneza.mobile.data.chat.Message
import de.quaneza.mobile.data.chat.MessageActionsViewModel
import de.quaneza.mobile.data.chat.MessageDocument
import de.quaneza.mobile.data.chat.MessageText
import de.quaneza.mobile.data.chat.PartnerJoined
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.main.documents.DocumentDetailController
import de.quaneza.mobile.picker.PickerActivity
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplink.ChatDeepLink
import de.quaneza.mobile.deeplink.DeepLinks
import de.quaneza.mobile.deeplink.DocumentDeepLink
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.copyToClipboard
import de.quaneza.mobile.deeplinks.util.fromHtml
import de.quaneza.mobile.deeplinks.util.getSerializableValue
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.scrollToPositionWithSnap
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.ChipRecyclerView
import de.quaneza.mobile.widget.MessageView
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import java.io.Serializable

/**
 * Keeps all of its input in the args Bundle, so the secondary constructors only differ in which
 * keys they fill.
 */
class ChatDetailController(
    args: Bundle? = null
) : TitledLayoutController(args, R.layout.chat_detail_controller) {

    /**
     * A null conversationId leaves the id unset, and ChatSession and the detail view model then
     * start with no id; the payload becomes pendingDocument and is sent once a session accepts
     * attachments.
     */
    constructor(conversationId: String? = null, documentPayload: DocumentPayload?)
            : this(BundleBuilder(Bundle()).putString(KEY_CONVERSATION_ID, conversationId)
                    .putSerializable(KEY_DOCUMENT_PAYLOAD, documentPayload).build())

    /**
     * Only the start message key is set, so partnerName is null and onViewCreated shows the
     * new-conversation title.
     */
    constructor(startMessage: String)
            : this(BundleBuilder(Bundle()).putString(KEY_START_MESSAGE_PAYLOAD, startMessage).build())

    /**
     * partnerName is only the initial title; onConversationLoaded replaces it with the loaded
     * conversation's partner name.
     */
    constructor(conversationId: String?, partnerName: String?)
            : this(
        BundleBuilder(Bundle())
            .putString(KEY_CONVERSATION_ID, conversationId)
            .putString(KEY_PARTNER_NAME, partnerName).build()
    )

    /**
     * Built in onViewCreated from the error MessageView and connectionState; its observeConnection
     * subscription belongs to the per-conversation subscriptions.
     */
    private lateinit var socketBanner: ConnectionBannerController
    private lateinit var chatDetailMessageList: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var sendButton: ImageView
    private lateinit var attachDocumentButton: ImageView
    private lateinit var chatDetailProgressBar: ProgressBar
    private lateinit var chipsList: ChipRecyclerView
    private lateinit var chatDetailErrorMessage: MessageView
    private lateinit var chatDetailInputContainer: LinearLayout
    private lateinit var agentsAvailable: View
    private lateinit var typingIndicator: TextView
    private lateinit var scrollButton: ExtendedFloatingActionButton

    override val trackingName = "concierge_chat"

    private lateinit var adapter: ChatMessageAdapter

    /**
     * Inflated in onCreateView only when the owner screen has a toolbar, but placed on the toolbar
     * later, and only for open conversations.
     */
    private var resolveMenuItemView: View? = null
    /**
     * Subscription to startMessage, created in onAttach and disposed in onDetach.
     */
    private var socketSubscription: Disposable? = null
    /**
     * Lives for the whole view; it is disposed in onDestroyView, and ensureConversationSubscribed
     * checks it so that a second subscription is never stacked.
     */
    private var conversationSubscription: Disposable? = null
    /**
     * Holds subscriptions tied to one loaded conversation; they are cleared before each
     * observeConversation and in onDetach.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * True while the trimmed input is non-empty; it is combined with connectionState to enable the
     * send button.
     */
    private val hasMessageText = BehaviorSubject.createDefault(false)
    /**
     * Both hints may be null, which is why every use goes through a safe call.
     */
    private val resolveHint by lazy { ServiceLocator2.provideAnalyticsService().getHint("resolve_hint") }
    private val attachHint by lazy { ServiceLocator2.provideAnalyticsService().getHint("chat_attach_doc") }

    /**
     * The factory reads conversationId from args when it runs, so it sees null for a conversation
     * that has not been created yet.
     */
    private val detailViewModel by viewModelFor<ChatViewModel> { ServiceLocator3.chatViewModelFactory(this, conversationId) }
    private val conversationViewModel by viewModelFor<ConversationDetailViewModel> {
        ServiceLocator3.chatStatusViewModelFactory(this, false)
    }
    /**
     * Builds the message action menu for the current user; the callback only handles COPY, and
     * controllerContext!! throws if the controller has no context at that moment.
     */
    private val socketViewModel by lazy {
        MessageActionsController(
            ServiceLocator2.getAuthManager().userId,
            MessageActionsViewModel(ChatMessageActions())
        ) { message: Message, action: ChatMessageActions.MessageAction ->
            if (action == ChatMessageActions.MessageAction.COPY) {
                message.getContent().copyToClipboard(controllerContext!!, R.string.Chat_Message)
            }
        }
    }
    /**
     * Started in onAttach; its availabilityState is subscribed in observeAgentsAvailability.
     */
    private val agentsAvailabilityViewModel by lazy {
        AgentAvailabilityController(AgentAvailabilityUseCase(ServiceLocator2.provideChatInteractor()))
    }

    private val partnerName: String? = args?.getString(KEY_PARTNER_NAME)

    /**
     * The cast yields null when no payload was stored; the value is cleared once sent by
     * flushPendingDocument or dropped when the session does not support attachments.
     */
    private var pendingDocument: DocumentPayload? =
        args?.getSerializableValue(KEY_DOCUMENT_PAYLOAD) as DocumentPayload?

    private val chatViewModel = ChatSession(
        args?.getString(KEY_CONVERSATION_ID),
        args?.getString(KEY_START_MESSAGE_PAYLOAD),
        ServiceLocator2.provideChatInteractor(),
        ServiceLocator2.provideProfileInteractor(),
        ChatSupportStateProvider(ServiceLocator2.getAuthManager())
    )

    /**
     * Opens a tapped document message through onDocumentPicked.
     */
    private val documentClickListener = DocumentListener(::onDocumentPicked)

    /**
     * The layout is reversed, so position 0 is the newest message; both callbacks report whether
     * that item is on screen.
     */
    private val messageAttachListener = object : MessageActionListener {
        override fun onMessageInserted(position: Int, message: Message) {
            // True when a holder for position 0 is laid out or the insert itself is at 0, e.g. a
            // new message inserted at 0 counts as shown even while the user is scrolled up.
            val firstItemVisible =
                chatDetailMessageList.findViewHolderForLayoutPosition(0) != null || position == 0
            detailViewModel.onMessageShown(message, firstItemVisible)
        }

        override fun onMessageUpdated(position: Int, message: Message) {
            // Here both conditions must hold: a holder for position 0 exists and the updated item
            // is not at position 0.
            val firstItemVisible =
                chatDetailMessageList.findViewHolderForLayoutPosition(0) != null && position != 0
            detailViewModel.setLatestMessageVisible(firstItemVisible)
        }
    }

    /**
     * Kept so that showNewConversationDialog can skip opening a second dialog while one is
     * showing.
     */
    private var conversationDialog: RatingDialog? = null
    /**
     * Layout manager snapshot taken in onConversationLoaded just before setItems;
     * layoutStateObserver applies it at most once, on the next insertion.
     */
    private var listState: Parcelable? = null
    /**
     * Saved scroll state held until the first conversation load, because the list is empty before
     * that and restoring it earlier would have nothing to act on.
     */
    private var pendingScrollState: Parcelable? = null

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        pendingScrollState = savedViewState.getParcelable(KEY_SCROLL_POSITION)
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)

        // The value is null when the list has no layout manager, and then no scroll state is
        // restored later.
        outState.putParcelable(KEY_SCROLL_POSITION, chatDetailMessageList.layoutManager?.onSaveInstanceState())
    }

    /**
     * Handles only the document picker result; any other request code, a cancelled result or
     * missing data is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK || data == null) return
        val resultUri = data.data

        if (requestCode == REQUEST_CODE_PICK_DOCUMENT && resultUri != null) {
            // Missing extras become empty strings, so the document is still sent without a title
            // or subtitle.
            val subtitle = data.getStringExtra("extra_result_message") ?: ""
            val docTitle = data.getStringExtra("extra_result_title") ?: ""
            val trackingLabel = data.getStringExtra("extra_result_tracking_label") ?: ""
            // Only a DocumentDeepLink that carries both a document id and an owner profile id
            // leads to a send; any other URI is silently dropped.
            val deeplink = DeepLinks.resolve(resultUri, null)
            val docId = deeplink.resourceId
            val ownerId = deeplink.profileId

            if (deeplink is DocumentDeepLink && docId != null && ownerId != null) {
                chatViewModel.sendDocument(docId, ownerId, docTitle, subtitle)
                // launchPicker handed the current input text to the picker, so the draft is
                // cleared once the document is sent.
                messageInput.text = null

                AnalyticsTracker.get(applicationContext).track(DocumentAttachedEvent(trackingLabel))
            }
        }
    }

    /**
     * The menu view is inflated with attachToRoot false, so it stays off the toolbar until
     * onConversationLoaded calls setMenu.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        getOwnerScreen()?.getToolbar()?.let { toolbar ->
            val menuView = inflater.inflate(R.layout.chat_detail_toolbar_menu, toolbar, false)
            menuView.setOnClickListener(::confirmResolve)
            TooltipCompat.setTooltipText(menuView, menuView.contentDescription)
            resolveMenuItemView = menuView
        }

        return view
    }

    /**
     * Reads args each time, so after onConversationLoaded stores a new id this returns that id.
     */
    val conversationId: String? get() = args.getString(KEY_CONVERSATION_ID)

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Each emission reaches onSessionState, which rebuilds the screen for that session state.
        socketSubscription = chatViewModel.startMessage.subscribe(::onSessionState)

        agentsAvailabilityViewModel.start()

        // Calling the watcher by hand pushes the current input state into hasMessageText; with
        // non-empty text it can also send a typing event.
        textChangeListener.onTextChanged(null, 0, 0, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, context: Context) {
        // Binds every lateinit view first, because onSessionState and the subscriptions below read
        // them.
        super.onViewCreated(view, context)

        chatDetailMessageList = view.findViewById(R.id.chatDetailMessageList)
        messageInput = view.findViewById(R.id.messageInput)
        sendButton = view.findViewById(R.id.sendButton)
        attachDocumentButton = view.findViewById(R.id.attachDocumentButton)
        chatDetailProgressBar = view.findViewById(R.id.chatDetailProgressBar)
        chipsList = view.findViewById(R.id.chipsList)
        chatDetailErrorMessage = view.findViewById(R.id.chatDetailErrorMessage)
        chatDetailInputContainer = view.findViewById(R.id.chatDetailInputContainer)
        agentsAvailable = view.findViewById(R.id.agentsAvailable)
        view.findViewById<View>(R.id.faqButton).setOnClickListener(::onFaqClicked)
        typingIndicator = view.findViewById(R.id.typingIndicator)
        scrollButton = view.findViewById(R.id.scrollButton)

        // A local copy lets the null check smart-cast the property.
        val partnerName = partnerName
        if (partnerName == null) {
            setTitleRes(R.string.Chat_NewConversationTitle)
        } else {
            setTitle(partnerName)
        }

        val accountId = ServiceLocator2.getAuthManager().userId

        adapter = ChatMessageAdapter(
            context,
            accountId,
            documentClickListener,
            socketViewModel,
            messageAttachListener)

        // Registered before the adapter is set and removed in onDestroyView, so it sees the first
        // setItems.
        adapter.registerAdapterDataObserver(layoutStateObserver)

        chatDetailMessageList.adapter = adapter
        // The item animator is turned off, so inserts and updates are not animated.
        chatDetailMessageList.itemAnimator = null
        // reverseLayout true puts adapter position 0 at the bottom, which is why every scroll to
        // position 0 means scrolling to the latest message.
        chatDetailMessageList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)

        // Input stays disabled and empty until onSessionState or a conversation load enables it.
        setInputEnabledState(false)

        messageInput.addTextChangedListener(textChangeListener)
        sendButton.setOnClickListener(::onSendClicked)

        socketBanner = ConnectionBannerController(context, chatDetailErrorMessage, chatViewModel.connectionState)
        messageInput.setOnFocusChangeListener(::onInputFocusChanged)

        messageInput.setOnTouchListener(::onMessageTouch)
        scrollButton.setOnClickListener(::onScrollButtonClicked)

        // Besides combining the scroll streams, this attaches socketViewModel to the list and
        // joins a known conversation.
        observeScrollState()

        observeAgentsAvailability()
    }

    override fun onDestroyView(view: View) {
        // Every listener added in onViewCreated is undone here; socketViewModel.detach pairs with
        // its attach in observeScrollState.
        messageInput.removeTextChangedListener(textChangeListener)
        adapter.unregisterAdapterDataObserver(layoutStateObserver)
        socketViewModel.detach()
        conversationSubscription?.dispose()

        super.onDestroyView(view)
    }

    override fun onDetach(view: View) {
        // Stops session and per-conversation updates before the unsent input text is passed to
        // chatViewModel.sendMessage.
        socketSubscription?.dispose()
        subscriptions.clear()

        chatViewModel.sendMessage(messageInput.text.toString())
        KeyboardUtils.hideKeyboard(messageInput)
    }

    override fun createViewModels() = listOf(chatViewModel)

    /**
     * Does nothing when the controller has no activity, so a state that arrives while detached
     * from an activity is dropped.
     */
    private fun onSessionState(state: ChatSession.StartMessageInfo) {
        val activity = activity ?: return

        // The listener is rebound on every state, so a click always uses the latest
        // supportsAttachment.
        attachDocumentButton.setOnClickListener { onAttachClicked(state, it) }
        attachHint?.showIfNeeded(this)

        val sessionConversationId = state.conversationId
        val draftMessage = state.message

        // An attachment-carrying start on a session without attachment support drops the document
        // and tells the user once.
        if (pendingDocument != null && !state.supportsAttachment) {
            pendingDocument = null
            showAttachmentDisabled()
        }

        // A null conversation id means a new conversation: input is enabled right away, a greeting
        // message fills the list and no conversation is observed yet.
        if (sessionConversationId == null) {
            setInputEnabledState(true)
            chatDetailProgressBar.visibility = View.GONE
            adapter.setItems(listOf(MessageText(activity.getString(R.string.Chat_NewConversationMessage))))
            if (state.supportsAttachment) {
                flushPendingDocument()
            }
        } else {
            observeConversation()
        }

        // Every state emission overwrites the input with its draft, which also runs
        // textChangeListener and updates hasMessageText.
        messageInput.setText(draftMessage)
    }

    private fun observeScrollState() {
        // combineLatest emits only after both streams have emitted once, then on each change of
        // either; the subscription ends with the view.
        Observable.combineLatest(
            detailViewModel.observeScrollState(),
            socketViewModel.getMenuOpenStream(),
            BiFunction { action: ChatViewModel.ScrollState, visibility: Boolean ->
                action to visibility
            }).subscribe(
            ::applyScrollCommand,
            DebugLog::logException
        ).addTo(destroyViewDisposables)

        // activity!! means this must run while the controller has an activity.
        socketViewModel.attach(activity!!, chatDetailMessageList)

        // Joins only when an id is already known; a new conversation gets its id later in
        // onConversationLoaded.
        conversationId?.let(chatViewModel::joinConversation)
    }

    /**
     * The Boolean is the latest value of getMenuOpenStream; any other scroll action is ignored.
     */
    private fun applyScrollCommand(action: Pair<ChatViewModel.ScrollState, Boolean>) {
        val scrollState = action.first
        val visibility = action.second

        when (scrollState.action) {
            ChatViewModel.ScrollAction.SHOW_SCROLL_TO_BOTTOM -> {
                when (visibility) {
                    // The button is shown only while getMenuOpenStream reports false.
                    false -> scrollButton.show()
                    true -> scrollButton.hide()
                }
            }
            ChatViewModel.ScrollAction.HIDE_SCROLL_TO_BOTTOM -> {
                scrollButton.hide()
            }
            ChatViewModel.ScrollAction.SCROLL_TO_LATEST_MESSAGE -> {
                // A non-smooth scroll jumps straight to the newest item and reports the scroll as
                // handled at once; the smooth path does not call onScrollHandled here.
                if (!scrollState.isSmooth) {
                    (chatDetailMessageList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)

                    detailViewModel.onScrollHandled()
                } else {
                    chatDetailMessageList.scrollToPositionWithSnap(0, 1)
                }
            }
            ChatViewModel.ScrollAction.SCROLL_TO_UNREAD_MESSAGE -> {
                if (!scrollState.isSmooth) {
                    // The offset is a quarter of the screen height, e.g. 2000 px tall gives 500
                    // px, so the unread message lands that far from the list's start edge instead
                    // of flush against it.
                    val headerOffset = chatDetailMessageList.context.resources.displayMetrics.heightPixels / 4

                    (chatDetailMessageList.layoutManager as LinearLayoutManager)
                        .scrollToPositionWithOffset(scrollState.position, headerOffset)

                    detailViewModel.onScrollHandled()
                } else {
                    chatDetailMessageList.scrollToPositionWithSnap(scrollState.position, -1)
                }
            }
            else -> Unit
        }
    }

    /**
     * Disabling also clears the text, which runs textChangeListener and turns hasMessageText
     * false.
     */
    private fun setInputEnabledState(enabled: Boolean) {
        if (!enabled) messageInput.text = null

        messageInput.isEnabled = enabled
        messageInput.hint = if (enabled) messageInput.context.getString(R.string.Chat_MessageInputPlaceholder) else null
    }

    private fun observeAgentsAvailability() {
        // Only the two known states change the banner; see updateAgentsAvailable.
        agentsAvailabilityViewModel.availabilityState.subscribe(::updateAgentsAvailable)
            .addTo(destroyViewDisposables)
        // combineLatest emits only after connectionState has emitted, so until then the send
        // button keeps its layout state. hasMessageText starts at false.
        Observable.combineLatest(
            chatViewModel.connectionState,
            hasMessageText,
            BiFunction { value1: Boolean, value2: Boolean -> value1 to value2 })
            .subscribe(::updateSendButton).addTo(destroyViewDisposables)
    }

    /**
     * Enabled only when both are true; e.g. connected with empty input gives a disabled button.
     */
    private fun updateSendButton(values: Pair<Boolean, Boolean>) {
        val isConnected = values.first
        val hasText = values.second

        sendButton.isEnabled = isConnected && hasText
    }

    /**
     * Clearing first means repeated session states never leave two conversation subscriptions
     * running; the progress bar stays until load or error hides it.
     */
    private fun observeConversation() {
        subscriptions.clear()

        socketBanner.observeConnection().addTo(subscriptions)

        chatViewModel.agentJoinedObservable.subscribe(::showPartnerJoined).addTo(subscriptions)

        chatDetailProgressBar.visibility = View.VISIBLE

        chatViewModel.conversationAndProfile
            .subscribe(::onConversationLoaded, ::onConversationError).addTo(subscriptions)
    }

    private fun onConversationLoaded(profileConvPair: ChatSession.ProfileConversationPair) {
        val itemCtx = chatDetailMessageList.context

        adapter.setProfile(profileConvPair.profile)

        val conversation = profileConvPair.conversation

        // True only on the first load of a new conversation: the server id is stored so
        // conversationId returns it, and the start event is tracked once because later loads find
        // the key set.
        if (!args.containsKey(KEY_CONVERSATION_ID) || args.getString(KEY_CONVERSATION_ID) == null) {
            args.putString(KEY_CONVERSATION_ID, conversation.id)
            detailViewModel.setConversationId(conversation.id)
            AnalyticsTracker.get(activity).track(ConversationStartEvent())
        }

        setTitle(conversation.partnerName ?: itemCtx.getString(R.string.Chat_NewConversationTitle))

        // Needs conversationId, which the step above guarantees for new conversations.
        ensureConversationSubscribed()

        when {
            // A closed conversation loses the resolve action and its input row and shows an
            // archive banner.
            conversation.isClosed -> {
                getOwnerScreen()?.getToolbar()?.clearMenu()
                socketBanner.showMessage(R.string.Chat_Conversation_MovedToArchive)
                chatDetailInputContainer.hide()
            }
            else -> {
                val owner = getOwnerScreen()
                // The menu is set only while the controller is attached and not being destroyed.
                if (owner != null && !isDestroyed && isAttached && !isBeingDestroyed) {
                    owner.getToolbar().setMenu(resolveMenuItemView)
                }

                chatDetailInputContainer.show()
                setInputEnabledState(true)

                // Posts the delayed hint chain after HINT_DELAY_MS rather than scrolling.
                scheduleScrollToBottom()
            }
        }

        scrollButton.setVisible(!conversation.isRead)
        updateTypingIndicator(conversation)

        chatDetailProgressBar.visibility = View.GONE

        // The snapshot is taken before setItems so layoutStateObserver can put the list back where
        // it was when the insert arrives.
        listState = chatDetailMessageList.layoutManager?.onSaveInstanceState()

        // An empty message list leaves the current items, such as the greeting, in place.
        if (conversation.messages.size > 0) {
            adapter.setItems(conversation.messages)
        }

        detailViewModel.onMessagesLoaded(conversation.id, conversation.messages?.size ?: 0)

        // The saved scroll state is applied once, after the first items exist; if the newest item
        // is then off screen the view model is told so.
        if (pendingScrollState != null) {
            chatDetailMessageList.layoutManager!!.onRestoreInstanceState(pendingScrollState)

            pendingScrollState = null

            if (conversation.messages.size > 0 &&
                chatDetailMessageList.findViewHolderForAdapterPosition(0) == null) {
                detailViewModel.setLatestMessageVisible(false)
            }
        }

        flushPendingDocument()
        setChipsVisibleState(true)
    }

    /**
     * On finger up with the newest item visible, the list is scrolled to position 0 after the next
     * layout pass, such as one after a resize; the listener removes itself so this runs once.
     */
    private fun onMessageTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (chatDetailMessageList.findViewHolderForAdapterPosition(0) != null) {
                chatDetailMessageList.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            chatDetailMessageList.scrollToPosition(0)
                            chatDetailMessageList.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
            }
        }
        // Returning false leaves the touch to the EditText, so focus and cursor handling still
        // happen.
        return false
    }

    /**
     * Opens the tapped document over this screen with fade transitions and forwards this
     * controller's targetController.
     */
    private fun onDocumentPicked(msg: MessageDocument) {
        val data = msg.data

        DocumentDetailController(
            data.documentTitle,
            data.documentId,
            null,
            data.documentOwnerProfileId,
            true
        ).also {
            it.targetController = targetController

            router.pushController(
                RouterTransaction.with(it)
                    .pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler())
            )
        }
    }

    /**
     * Shows an error banner, then disables and clears the input, so nothing can be sent until a
     * later load enables it again.
     */
    private fun onConversationError(error: Throwable) {
        socketBanner.showState(ConnectionState.ERROR)

        setInputEnabledState(false)

        chatDetailProgressBar.visibility = View.GONE

        DebugLog.logException(error)
    }

    private fun confirmResolve(view: View) {
        val activity = activity ?: return
        // conversationId!! relies on the resolve view being placed on the toolbar only by
        // onConversationLoaded, after the id is in args.
        AlertDialogBuilder(activity)
            .setTitle(R.string.Chat_ResolveConfirmationTitle)
            .setMessage(R.string.Chat_ResolveConfirmationMessage)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                conversationViewModel.resolve(conversationId!!)

                AnalyticsTracker.get(activity).track(ConversationResolveEvent())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shows a banner message naming the partner who joined, using a separate layout for the
     * banner.
     */
    private fun showPartnerJoined(joined: PartnerJoined) {
        val partnerMessage = chatDetailMessageList.context.getString(
            R.string.Chat_PartnerJoinedMessage,
            joined.partner?.name
        )
        chatDetailErrorMessage.setLayoutRes(R.layout.message_view_chat_partner_joined)
            .showMessage(partnerMessage, delay = 5000L)
    }

    /**
     * Any other availability state leaves the banner as it is.
     */
    private fun updateAgentsAvailable(availabilityState: AgentAvailabilityState) {
        if (availabilityState == AgentAvailabilityState.AgentsAvailable) {
            agentsAvailable.hide()
        } else if (availabilityState == AgentAvailabilityState.AgentsUnavailable) {
            agentsAvailable.show()
        }
    }

    /**
     * When attachments are off, only the dialog appears; otherwise the picker starts with the
     * current input text and returns to onActivityResult with REQUEST_CODE_PICK_DOCUMENT.
     */
    private fun launchPicker(context: Context, enabled: Boolean) {
        if (!enabled) {
            showAttachmentDisabled()
            return
        }

        AnalyticsTracker.get(context).track(AttachDocumentToChatEvent())

        val intent = PickerActivity.textIntent(context, messageInput.text.toString())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        startActivityForResult(intent, REQUEST_CODE_PICK_DOCUMENT)
    }

    private fun showAttachmentDisabled() {
        // Does nothing without a context; the dialog uses an explicit theme wrapper.
        val context = controllerContext ?: return
        AlertDialogBuilder(ContextThemeWrapper(context, R.style.Theme_Quaneza_DayNight))
            .setMessage(R.string.Attachment_disabledMessage)
            .setPositiveButton(R.string.App_OK, null)
            .setOnDismissListener { }
            .show()
    }

    /**
     * Shows the attach hint when needed and passes a callback that then shows the resolve hint, so
     * the two hints appear one after the other.
     */
    private fun runWhenAttachReady(item: ChatDetailController) {
        attachHint?.showIfNeeded(item) { showAttachHint(item) }
    }

    private fun showAttachHint(view: ChatDetailController) {
        resolveHint?.showIfNeeded(view)
    }

    private fun scheduleScrollToBottom() {
        // Runs the hint chain HINT_DELAY_MS after the call, through the input view's message
        // queue.
        messageInput.postDelayed({ runWhenAttachReady(this) }, HINT_DELAY_MS)
    }

    /**
     * Subscribes at most once per view: a live subscription returns early, and conversationId must
     * already be set or the !! throws.
     */
    private fun ensureConversationSubscribed() {
        val subscription = conversationSubscription
        if (subscription != null && !subscription.isDisposed) return

        conversationSubscription = conversationViewModel.state.subscribe(::onConversationEvent)

        val storeIdPre = conversationId!!
        conversationViewModel.observeConversationClosed(storeIdPre)
        conversationViewModel.observeConversation(storeIdPre)
    }

    /**
     * Only the ConversationLoaded state opens the rating dialog; other states are ignored.
     */
    private fun onConversationEvent(state: ConversationDetailState) {
        if (state is ConversationDetailState.ConversationLoaded) {
            showNewConversationDialog(state.conversationId, state.partnerName)
        }
    }

    /**
     * A dialog that is already showing blocks a new one; the title falls back to the
     * new-conversation string when no partner name exists.
     */
    private fun showNewConversationDialog(conversationId: String, partnerName: String?) {
        val activity = activity ?: return
        val isAlreadyShown = conversationDialog?.isShowing == true
        if (isAlreadyShown) return

        val title = partnerName ?: activity.getString(R.string.Chat_NewConversationTitle)
        conversationDialog = RatingDialog(activity, conversationId, title).also {
            it.show()
        }
    }

    /**
     * Restores listState only while the scroll button is gone, and clears it after any insertion,
     * so one snapshot is used once at most.
     */
    private val layoutStateObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            if (scrollButton.visibility == View.GONE) {
                listState?.let {
                    chatDetailMessageList.layoutManager?.onRestoreInstanceState(it)
                }
            }
            listState = null
        }
    }

    private fun onScrollButtonClicked(view: View) {
        // Only asks the view model; the actual scroll comes back through observeScrollState.
        detailViewModel.scrollToLatest(conversationId)
    }

    private fun onSendClicked(view: View) {
        // The trim drops spaces and control characters at both ends; the input is cleared and
        // chips are hidden even when nothing is sent.
        val message = messageInput.text.toString().trim { it <= ' ' }
        sendMessageText(message)
        messageInput.setText(null)
        setChipsVisibleState(false)
    }

    private fun sendMessageText(message: String) {
        // Whitespace-only input is reduced to an empty string above and sends nothing.
        if (TextUtils.isEmpty(message)) return
        chatViewModel.sendText(message)
    }

    private fun onFaqClicked(view: View) {
        Navigator.openFaq(view.context)
        AnalyticsTracker.get(view.context).track(FaqOpenEvent("chat"))
    }

    private fun updateTypingIndicator(conversation: Conversation) {
        typingIndicator.setVisible(conversation.isPartnerTyping)

        if (typingIndicator.visibility == View.VISIBLE && !conversation.partnerName.isNullOrEmpty()) {
            val agent = "<b>${conversation.partnerName}</b>"
            val typingText = typingIndicator.context.getString(R.string.Chat_Typing, agent)
            typingIndicator.text = SpannableString(typingText.fromHtml())
        }
    }

    /**
     * Drives typing notifications and the hasMessageText stream from the input field.
     */
    private val textChangeListener = object : TextWatcher {

        private var lastTypeTimestamp: Long = 0

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Reads the whole input instead of the callback arguments, so the manual call in
            // onAttach with null and zeros works.
            val length = messageInput.text.toString().trim { it <= ' ' }.length

            // Typing events are throttled
            if (length > 0 && System.currentTimeMillis() > lastTypeTimestamp + TYPING_INTERVAL_MS) {
                // E.g. a send at t=1000 ms stores 1000; a key at 1300 is not past 1500 and is
                // skipped; a key at 1600 sends again.
                chatViewModel.sendTyping()
                lastTypeTimestamp = System.currentTimeMillis()
            }

            hasMessageText.onNext(length != 0)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun afterTextChanged(s: Editable) = Unit
    }

    /**
     * Hides the keyboard as soon as the input loses focus.
     */
    private fun onInputFocusChanged(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            KeyboardUtils.hideKeyboard(v)
        }
    }

    private fun onAttachClicked(payload: ChatSession.StartMessageInfo, view: View) {
        launchPicker(view.context, payload.supportsAttachment)
    }

    /**
     * The field is cleared before sending, so a second call cannot send the same document again.
     */
    private fun flushPendingDocument() {
        val payload = pendingDocument ?: return
        pendingDocument = null
        chatViewModel.sendDocument(payload.documentId, payload.profileOwnerId, payload.documentTitle, payload.message)
    }

    // Chips stay gone once GONE; false hides them keeping their space, true removes them.
    private fun setChipsVisibleState(visible: Boolean) {
        if (chipsList.visibility == View.GONE) return
        TransitionManager.beginDelayedTransition(chatDetailMessageList, AutoTransition())

        chipsList.visibility = when (visible) {
            false -> View.INVISIBLE
            else -> View.GONE
        }
    }

    /**
     * Serializable so it can be stored in the args Bundle under KEY_DOCUMENT_PAYLOAD.
     */
    class DocumentPayload(
        val documentId: String,
        val profileOwnerId: String,
        val documentTitle: String,
        val message: String
    ) : Serializable {

        companion object {
            /**
             * Returns a payload only when all four deep link fields are non-empty; a link missing,
             * say, docMessage gives null.
             */
            fun fromDeeplink(chatDeeplink: ChatDeepLink): DocumentPayload? {
                if (!chatDeeplink.docOwnerId.isNullOrEmpty() &&
                    !chatDeeplink.documentId.isNullOrEmpty() &&
                    !chatDeeplink.docTitle.isNullOrEmpty() &&
                    !chatDeeplink.docMessage.isNullOrEmpty()
                ) {
                    return DocumentPayload(
                        chatDeeplink.documentId,
                        chatDeeplink.docOwnerId,
                        chatDeeplink.docTitle,
                        chatDeeplink.docMessage
                    )
                }
                return null
            }
        }
    }

    companion object {
        /**
         * Bundle keys shared by the constructors, args reads and saved view state.
         */
        private const val KEY_CONVERSATION_ID = "conversation_id"
        private const val KEY_PARTNER_NAME = "partner_name"
        private const val KEY_DOCUMENT_PAYLOAD = "document_payload"
        private const val KEY_START_MESSAGE_PAYLOAD = "start_message_payload"

        private const val KEY_SCROLL_POSITION = "scroll_position"

        /**
         * Minimum gap between typing events sent by textChangeListener.
         */
        private const val TYPING_INTERVAL_MS = 500
        private const val HINT_DELAY_MS = 500L
        /**
         * Matches the picker's result in onActivityResult.
         */
        private const val REQUEST_CODE_PICK_DOCUMENT = 1010

        /**
         * Opens a chat whose start message is a string resource, with no conversation id.
         */
        fun start(context: Context) = ChatDetailController(context.getString(R.string.Chat_VideoConsultationMessage))
    }
}
