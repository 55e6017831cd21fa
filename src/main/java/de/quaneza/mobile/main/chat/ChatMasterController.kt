/*
 * Drives the chat master screen. It shows a list of open conversations on the master side and a
 * chat detail, archive or video-consultation controller on the detail side. An optional deep link
 * is unpacked in init into the pending fields. Each emission of the combined profile and registry
 * stream then handles a pending conversation id first, then a pending action, or else a queued
 * hint. Subscriptions are split between two sets: disposables holds the unread-count and
 * video-consultation state streams, and disposables2 holds the socket banner, the conversation
 * stream and single conversation loads. connectSocket reads the lateinit socketBanner and
 * progressBar, so onViewReady must have run before onAttach.
 */
package de.quaneza.mobile.main.chat

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.CallQuanezaEvent
import de.quaneza.mobile.analytics.events.OpenArchiveEvent
import de.quaneza.mobile.analytics.events.StartVideoConsultationEvent
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.chat.ConversationRegistry
import de.quaneza.mobile.data.chat.UnreadCountWatcher
import de.quaneza.mobile.data.chat.VideoConsultationViewModel
import de.quaneza.mobile.data.chat.VideoConsultationViewModel.VideoConsultationState
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplink.ChatDeepLink
import de.quaneza.mobile.deeplink.DeepLink
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.hint.HintQueue
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.main.profile.ConsentDialogFragment
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.DialogController
import de.quaneza.mobile.support.Navigator
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

/**
 * The deepLink constructor argument is read only in init, where it is copied into the pending
 * fields.
 */
class ChatMasterController
@JvmOverloads
constructor(deepLink: DeepLink? = null) : MasterDetailController(), ConversationListAdapter.OnConversationClickListener {
    // The getter reads screenName on each call, so the property being declared below it does not
    // matter.
    override val routeName: String
        get() = screenName

    private val screenName = "concierge"

    private lateinit var conversationList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyContainer: Group
    private lateinit var unreadChatIndicator: View
    private var profileController: DialogController? = null
    private var dialog: androidx.appcompat.app.AlertDialog? = null
    private lateinit var socketBanner: ConnectionBannerController

    // Built lazily so that activity is read on first use in createMasterView, not at construction
    // when the controller has no activity yet.
    private val adapter: ConversationListAdapter by lazy { ConversationListAdapter(activity, this) }
    private val profileInteractor = ServiceLocator2.provideProfileInteractor()
    private val chatInteractor = ServiceLocator2.provideChatInteractor()
    // Feeds the archive indicator through two streams: unreadCounts in onAttach and
    // observeUnreadCounts in onViewReady.
    private val unreadChatObserver = ServiceLocator3.chatInteractorFactory().getOrCreateChatSessionInteractor()


    // Cleared in connectSocket and onDetach, so every attach starts the conversation stream and
    // banner observation afresh.
    private val disposables2 = CompositeDisposable()

    // Holds the two hints, with the CTA hint queued before the archived hint;
    // onConversationsLoaded shows one only when nothing pending is left and no detail is open.
    private val itemList = HintQueue()
    private val viewModel: VideoConsultationViewModel
    // The four pending fields come from the deep link and are consumed once. Each is set back to
    // null after use, so a later registry emission does not repeat the navigation.
    private var pendingAction: String? = null
    private var pendingConversationId: String? = null
    private var pendingMessage: String? = null
    private var pendingArgs: ChatDetailController.DocumentPayload? = null

    init {
        val hints = ServiceLocator2.provideAnalyticsService()
        itemList.enqueue(CTA_ITEM_ID, hints.getHint("cta_button"))
        itemList.enqueue(ARCHIVED_HINT_ITEM_ID, hints.getHint("chat_archived_hint"))

        viewModel = ServiceLocator3.videoConsultationViewModel()

        deepLink?.let {
            pendingAction = it.action
            pendingConversationId = it.conversationId
            // The link's messageId wins; only a ChatDeepLink falls back to its own message, and
            // any other link type leaves this null.
            pendingMessage = it.messageId ?: (it as? ChatDeepLink)?.getMessage()
            if (it is ChatDeepLink) {
                pendingArgs = ChatDetailController.DocumentPayload.fromDeeplink(it)
            }
        }
    }

    override fun createDetailBackgroundView(inflater: LayoutInflater, parent: ViewGroup): View =
            inflater.inflate(R.layout.chat_detail_empty_view, parent, false)

    override fun createMasterView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.chat_master_controller, parent, false)

        conversationList = view.findViewById(R.id.conversationList)
        conversationList.adapter = adapter
        conversationList.layoutManager = LinearLayoutManager(activity)
        conversationList.setHasFixedSize(true)

        return view
    }

    override fun createMenuView(inflater: LayoutInflater, parent: ViewGroup): View? {
        val view = inflater.inflate(R.layout.chat_toolbar_menu, parent, false)

        // Wire up the archive button and its indicator.
        // The indicator will be shown when there exists an archived conversation.
        view.findViewById<View>(R.id.toolbarChatArchiveActionParent).apply {
            setOnClickListener(::onArchiveClicked)
            TooltipCompat.setTooltipText(this, contentDescription)
        }
        unreadChatIndicator = view.findViewById(R.id.toolbarChatArchiveIndicator)

        // Wire up the call button.
        // It is only shown when the device can place a call.
        view.findViewById<View>(R.id.toolbarChatCallAction).apply {
            setOnClickListener(::onCallClicked)
            TooltipCompat.setTooltipText(this, contentDescription)
            setVisible(Navigator.canPlaceCall(activity!!))
        }

        return view
    }

    override fun createTitleView(inflater: LayoutInflater, parent: ViewGroup): View {
        return (inflater.inflate(R.layout.toolbar_title, parent, false) as TextView)
                .apply { setText(R.string.Chat_Title) }
    }

    override fun onAttach(view: View) {
        connectSocket()
        unreadChatObserver.unreadCounts
                .subscribe(this::refreshUnreadIndicator, this::logUnreadError)
                .addTo(disposables)
    }

    override fun onConversationClick(conversation: Conversation) {
        // Clicks that arrive while the controller is being torn down are dropped.
        if (isBeingDestroyed()) return

        (detailController as? ChatDetailController)?.let {
            // Tapping the conversation already shown in the detail pane pushes nothing new.
            if (conversation.id == it.conversationId) {
                return
            }
        }

        // Passing a ChatDetailController selects the showDetail(Controller?) override, not the
        // private String overload.
        ChatDetailController(conversation.id, conversation.partnerName).let(::showDetail)
    }

    // A null or empty id builds a new-conversation detail that carries the deep-link document
    // payload; any other id opens that conversation. Both pending payload fields are cleared
    // afterwards so that a second call cannot reuse them.
    private fun showDetail(conversationId: String? = null) {
        val controller = if (TextUtils.isEmpty(conversationId)) {
            ChatDetailController(documentPayload = pendingArgs)
        } else {
            ChatDetailController(conversationId!!)
        }

        pendingArgs = null
        pendingMessage = null
        showDetail(controller)
    }

    // Used when a deep-linked id is not among the open conversations. On success the conversation
    // opens through the archive controller, and doFinally hides the spinner whether the load
    // succeeds or fails.
    private fun loadConversation(conversationId: String) {
        progressBar.visibility = View.VISIBLE
        ServiceLocator3.chatInteractorFactory()
                .createPaymentDocumentInteractor(true)
                .getConversation(conversationId)
                .doFinally(::hideProgress)
                .subscribe({ conversation -> onConversationLoaded(conversationId, conversation) })
                { error -> onConversationLoadError(conversationId, error) }
                .addTo(disposables2)
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    private fun onConversationLoaded(conversationId: String, conversation: Conversation) {
        openConversation(conversationId)
    }

    private fun onConversationLoadError(conversationId: String, error: Throwable) {
        DebugLog.logException(error)
        // The banner offers a retry that reloads the same id; the view passed to the retry is not
        // used.
        socketBanner.showErrorAction(R.string.App_Error) {
            retryLoadConversation(conversationId, it)
        }
    }

    private fun retryLoadConversation(conversationId: String, view: View) {
        loadConversation(conversationId)
    }

    override fun setupViews() {
        conversationList.smoothScrollToPosition(0)
    }

    override fun onViewReady(view: View, context: Context) {
        super.onViewReady(view, context)

        progressBar = view.findViewById(R.id.chatMasterProgressBar)
        emptyContainer = view.findViewById(R.id.emptyContainer)
        socketBanner = ConnectionBannerController(context, view.findViewById(R.id.errorMessage),
                ServiceLocator2.provideChatInteractor().connectionState)

        // Adds a second subscription to the unread counts, and it drives the same indicator rule
        // as onAttach.
        unreadChatObserver.observeUnreadCounts()
                .subscribe(this::refreshUnreadIndicatorOnSubscribe, this::logUnreadIndicatorError)
                .addTo(disposables)

        // The context from onViewReady is captured so that state changes can build dialogs and
        // controllers.
        viewModel.state
                .subscribe { state -> onViewModelEvent(context, state) }
                .addTo(disposables)
    }

    override fun onDestroyView(view: View) {
        // Stops the view model and dismisses any open dialog while the view still exists; dialog
        // is reset so later calls do not dismiss a stale reference.
        viewModel.stop()
        dialog?.dismiss()
        dialog = null
        super.onDestroyView(view)
    }

    private fun connectSocket() {
        // Clearing first keeps repeated attaches from stacking duplicate subscriptions on the
        // banner and the conversation stream.
        disposables2.clear()
        socketBanner.observeConnection().addTo(disposables2)

        progressBar.visibility = View.VISIBLE
        socketBanner.hideBanner()
        observeConversations()
    }

    private fun observeConversations() {
        // combineLatest emits only after both the profile and the registry have emitted once, and
        // then again whenever either emits. The BiFunction updates the adapter's anonymous flag
        // and passes the registry through unchanged.
        Observable.combineLatest(profileInteractor.profile, chatInteractor.observeRegistry(),
                BiFunction<Profile, ConversationRegistry, ConversationRegistry> { profile, conversations -> updateFreemiumState(profile, conversations) })
                .subscribe(::onConversationsLoaded, ::onConversationsError)
                .addTo(disposables2)
    }

    private fun updateFreemiumState(profile: Profile, conversations: ConversationRegistry): ConversationRegistry {
        adapter.setAnonymous(profile.isFreemium())
        return conversations
    }

    private fun onConversationsLoaded(conversations: ConversationRegistry) {
        val list = conversations.openConversations.toList()
        progressBar.visibility = View.GONE
        adapter.setItems(list)
        emptyContainer.setVisible(list.isEmpty())

        // Only the first matching branch runs. For a link with both an id and an action, the first
        // emission opens the conversation and clears the id, and the next emission runs the
        // action.
        when {
            pendingConversationId != null -> openPendingConversation(list)
            pendingAction != null -> openPendingAction()
            // The hint needs a parent controller, because the double-bang throws when there is
            // none.
            detailController == null -> itemList.showIfNeeded(getParentController()!!)
        }
    }

    private fun openPendingConversation(list: List<Conversation>) {
        val conversationId = pendingConversationId!!
        val deepLinkArgs = pendingArgs
        // Cleared before the lookup, so a re-emission of the registry cannot open the conversation
        // a second time.
        pendingConversationId = null
        pendingArgs = null

        val matchingConversation = list.firstOrNull { it.id == conversationId }
        // The id is not in the open list, for example an archived conversation, so it is fetched
        // and shown through the archive controller.
        if (matchingConversation == null) {
            loadConversation(conversationId)
        } else {
            ChatDetailController(conversationId, deepLinkArgs).let(::showDetail)
        }
    }

    private fun openPendingAction() {
        pendingAction?.let {
            when (it) {
                "call" -> showSupportCallDialog()
                "create" -> showDetail()
                "archive" -> openConversation()
                "video_consultation" -> {
                    AnalyticsTracker.getInstance(activity).logEvent(StartVideoConsultationEvent())
                    viewModel.start()
                }
            }
        }
        pendingAction = null
    }

    private fun onConversationsError(error: Throwable) {
        // In RxJava an error ends the combined subscription, so the list receives no further
        // updates until connectSocket runs again on the next attach.
        socketBanner.showState(ConnectionState.ERROR)
        progressBar.visibility = View.GONE
        DebugLog.logException(error)
    }

    private fun refreshUnreadIndicator(counts: UnreadCountWatcher.UnreadCounts) {
        // The dot shows while at least one archived conversation has unread messages; a count of 0
        // hides it.
        unreadChatIndicator.setVisible(counts.archivedCount > 0)
    }

    private fun logUnreadError(error: Throwable) = DebugLog.logException(error)

    private fun onArchiveClicked(originView: View) {
        AnalyticsTracker.getInstance(originView.context).logEvent(OpenArchiveEvent())
        openConversation()
    }

    private fun onCallClicked(view: View) = showSupportCallDialog()

    private fun showSupportCallDialog() {
        // Dismissing first keeps the dialog field pointing at the only visible dialog.
        dialog?.dismiss()
        activity?.let { activity ->
            dialog = AlertDialogBuilder(activity)
                    .setTitle(R.string.Chat_SupportCallConfirmationTitle)
                    .setMessage(R.string.Chat_SupportCallConfirmationMessage)
                    .setPositiveButton(R.string.App_Call) { _, _ -> callSupportNumber(activity) }
                    .setNegativeButton(R.string.App_Cancel, null)
                    .show()

        }
    }

    private fun callSupportNumber(activity: Activity) {
        val callNumber = activity.getString(R.string.App_SupportCallNumber)

        Navigator.dialPhone(activity, callNumber)
        AnalyticsTracker.getInstance(activity)
                .logEvent(CallQuanezaEvent())
    }

    private fun refreshUnreadIndicatorOnSubscribe(counts: UnreadCountWatcher.UnreadCounts) {
        unreadChatIndicator.setVisible(counts.archivedCount > 0)
    }

    private fun logUnreadIndicatorError(error: Throwable) = DebugLog.logException(error)

    override fun onDetach(view: View) {
        // Stops the conversation, banner and load subscriptions and resets the hint queue; the
        // disposables set is left to the superclass.
        disposables2.clear()
        itemList.reset()
        super.onDetach(view)
    }

    override fun showDetail(controller: Controller?) {
        // Any connection banner is hidden whenever a detail controller is shown.
        socketBanner.hideBanner()
        super.showDetail(controller)
    }

    override fun navigateToStart() {
        super.navigateToStart()
        ServiceLocator2.provideInteractionsRecorder().recordNext(R.string.inter_view_chat_master)
    }

    private fun onViewModelEvent(context: Context, state: VideoConsultationState) {
        // StartingVideoCall opens a new chat detail. CallReady replaces any earlier consent dialog
        // and passes the user's consent to startCall. CallUnavailable shows an info dialog,
        // CallInProgress shows a warning, and other states are ignored.
        if (state == VideoConsultationState.StartingVideoCall) {
            showDetail(ChatDetailController.start(context))
        } else if (state == VideoConsultationState.CallReady) {
            profileController?.dismissDialog()

            val dialogController = ConsentDialogFragment.createVideoConsultationConsent()
                    .setOnConsentUpdatedListener { viewModel.startCall(it) }
            dialogController.showInParent(this)
            profileController = dialogController
        } else if (state == VideoConsultationState.CallUnavailable) {
            dialog?.dismiss()
            dialog = AlertDialogBuilder(context)
                    .setMessage(R.string.VideoConsultation_disabledMessage)
                    .setPositiveButton(R.string.App_OK, null)
                    .show()
        } else if (state == VideoConsultationState.CallInProgress) {
            showDetail(VideoConsultationWarningController())
        }
    }

    private fun openConversation(conversationId: String? = null) {
        // A null id opens the archive list, which happens from the toolbar button and from the
        // "archive" action; a non-null id comes from a conversation that was loaded by id.
        router.pushController(RouterTransaction.with(ChatArchiveController(conversationId))
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler()))
    }

    companion object {
        private const val CTA_ITEM_ID = 0
        private const val ARCHIVED_HINT_ITEM_ID = 1
    }
}
