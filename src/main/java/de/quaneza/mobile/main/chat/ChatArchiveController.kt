/*
 * Master-detail archive screen that lists conversations from a view model and opens one in a
 * detail pane. onViewReady builds the adapter and connection banner and then subscribes to state
 * updates, which drive the progress bar, error banner, empty state and list. onAttach starts
 * observing the connection and reloads the list. A conversation id carried in the args opens once,
 * on the first Loaded state, and is then removed. Back presses the base class does not consume
 * make ChatMasterController the router root.
 */
package de.quaneza.mobile.main.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.chat.conversation.ConversationListViewModel
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.deeplinks.util.setVisible

/**
 * Bundle key used by the secondary constructor to store the id, by the property initializer to
 * read it, and by onArchiveStateChanged to remove it.
 */
private const val CONVERSATION_ID_KEY = "conversation_id"

class ChatArchiveController(args: Bundle?) : MasterDetailController(), ConversationListAdapter.OnConversationClickListener {

    init {
        // Kept in the controller's own args, so Conductor passes the id back on recreation.
        args?.let { this.args.putAll(it) }
    }

    override val routeName = SCREEN_NAME

    private val viewModel by lazy { ServiceLocator3.conversationListViewModel() }

    private lateinit var adapter: ConversationListAdapter
    private lateinit var socketBanner: ConnectionBannerController
    private lateinit var archiveEmptyContainer: Group
    private lateinit var archiveProgressBar: ProgressBar

    /**
     * Reads the constructor parameter rather than this.args; null means nothing opens
     * automatically.
     */
    private var conversationId: String? = args?.getString(CONVERSATION_ID_KEY, null)

    override fun createViewModels(): List<LegacyView> = listOf(viewModel)

    constructor(conversationId: String?) : this(BundleBuilder()
        .putString(CONVERSATION_ID_KEY, conversationId)
        .bundle)

    private fun goBack(view: View) {
        activity?.onBackPressed()
    }

    /**
     * Runs for every emitted state and uses adapter, socketBanner and the views found in
     * onViewReady, so it must not run before that method assigns them.
     */
    private fun onArchiveStateChanged(state: ConversationListViewModel.ConversationListState) {
        archiveProgressBar.setVisible(state is ConversationListViewModel.ConversationListState.Loading)
        // Error logs the throwable and shows a banner whose retry calls loadConversations; every
        // other state hides the banner.
        if (state is ConversationListViewModel.ConversationListState.Error) {
            DebugLog.logException(state.throwable)
            socketBanner.showErrorAction(R.string.App_Error, ::onRetryClicked)
        } else {
            socketBanner.hideBanner()
        }

        if (state is ConversationListViewModel.ConversationListState.Loaded) {
            val conversations = state.conversation
            archiveEmptyContainer.setVisible(conversations.isEmpty())
            adapter.setItems(conversations)

            // Example: args with id 42 and a loaded list containing 42 open its detail; if 42 is
            // absent, find returns null and onConversationClick returns without opening anything.
            conversationId?.let { id ->
                val conversation = conversations.find { it.id == id }
                onConversationClick(conversation)
            }

            // Cleared on any Loaded state, found or not, so later reloads and a recreated
            // controller do not reopen it; Loading and Error keep the id for the next Loaded.
            conversationId = null
            args.remove(CONVERSATION_ID_KEY)
        }
    }

    private fun onRetryClicked(view: View) {
        viewModel.loadConversations()
    }

    override fun applyShowTransition() {
        super.applyShowTransition()
        getToolbar().setBackButtonVisible(true)
    }

    override fun createDetailBackgroundView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.chat_detail_empty_view, container, false)
    }

    override fun createMasterView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.chat_archive_controller, container, false)
    }

    override fun createTitleView(inflater: LayoutInflater, container: ViewGroup): View {
        return (inflater.inflate(R.layout.toolbar_detail_title, container, false) as TextView)
            .apply { setText(R.string.Chat_Archive_Title) }
    }

    override fun onDetailVisibilityChanged(visible: Boolean) {
        super.onDetailVisibilityChanged(visible)

        if (!visible) {
            getToolbar().setDetailTitle(R.string.Chat_Archive_Title)
            getToolbar().setBackButtonVisible(true)
        }
    }

    override fun handleBack(): Boolean {
        // Reached only when the base class did not consume the press; the archive is replaced by
        // ChatMasterController as the new root with fade transitions, and true marks the press
        // handled.
        return super.handleBack() || run {
            // Replace the archive with the chat overview
            router.setRoot(RouterTransaction.with(ChatMasterController())
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler()))
            true
        }
    }

    /**
     * Needs socketBanner from onViewReady; the connection subscription goes to viewDisposables,
     * and the list reloads on each attach.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        socketBanner.observeConnection()
            .addTo(viewDisposables)

        viewModel.loadConversations()
    }

    override fun onViewReady(view: View, context: Context) {
        val conversationList = view.findViewById<RecyclerView>(R.id.archiveRecyclerView)
        archiveProgressBar = view.findViewById(R.id.archiveProgressBar)
        archiveEmptyContainer = view.findViewById(R.id.archiveEmptyContainer)

        getToolbar().setBackButtonVisible(true)
        getToolbar().setOnBackButtonClickListener(::goBack)

        // The anonymous flag is read from the auth manager once, when the adapter is created.
        adapter = ConversationListAdapter(view.context, this, null).also { adapter ->
            adapter.setAnonymous(ServiceLocator2.getAuthManager().needsDeviceLogin())
        }
        conversationList.adapter = adapter
        conversationList.setHasFixedSize(true)

        socketBanner = ConnectionBannerController(context,
            view.findViewById(R.id.archiveErrorMessage),
            ServiceLocator2.provideChatInteractor().connectionState)

        // Subscribed only after adapter and socketBanner are assigned, since the handler uses
        // both.
        viewModel.stateUpdates.subscribe(::onArchiveStateChanged)
            .addTo(disposables)
        viewModel.refresh()
    }

    override fun onConversationClick(conversation: Conversation?) {
        // Nothing opens while isBeingDestroyed() is true or when no conversation was found.
        if (isBeingDestroyed() || conversation == null) {
            return
        }

        val conversationId = conversation.id
        val conciergeName = conversation.partnerName
        val accountId = ServiceLocator2.getAuthManager().userId
        showDetail(ChatArchiveDetailController(conversationId, conciergeName, accountId))
    }

    override fun setupViews() {}

    companion object {
        private const val SCREEN_NAME = "concierge_archive"
    }
}
