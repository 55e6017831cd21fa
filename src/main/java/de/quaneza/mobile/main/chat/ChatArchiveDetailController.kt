/*
 * Shows an archived chat conversation as a read-only message list with a reopen button, a
 * connection and error banner, and a rating dialog. onViewCreated binds the views and builds the
 * adapter and banner. It then subscribes to the detail, rating and message-menu streams and starts
 * loading. Detail states drive the progress bar, banner and list contents, while transitions open
 * the live conversation after a confirmed reopen. View-bound subscriptions go to
 * destroyViewDisposables, the banner's connection subscription goes to destroyDisposables, and
 * both dialogs are dismissed when the view is destroyed.
 */
package de.quaneza.mobile.main.chat

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import de.quaneza.mobile.R
import de.quaneza.mobile.data.chat.ChatMessageActions
import de.quaneza.mobile.data.chat.ChatViewModel
import de.quaneza.mobile.data.chat.ConnectionStateViewModel
import de.quaneza.mobile.data.chat.ConversationDetailViewModel as ConversationRatingViewModel
import de.quaneza.mobile.data.chat.Message
import de.quaneza.mobile.data.chat.MessageActionsViewModel
import de.quaneza.mobile.data.chat.MessageDocument
import de.quaneza.mobile.data.chat.conversation.ConversationDetailViewModel
import de.quaneza.mobile.data.chat.conversation.ConversationDetailViewModel.DetailState as ConversationDetailState
import de.quaneza.mobile.data.chat.conversation.ConversationDetailViewModel.DetailTransition as ConversationDetailTransition
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.deeplinks.util.copyToClipboard
import de.quaneza.mobile.deeplinks.util.getControllerContext
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.analytics.events.ConversationReopenPromptConfirmEvent
import de.quaneza.mobile.analytics.events.ConversationReopenPromptEvent
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.main.documents.DocumentDetailController
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.widget.MessageView

internal class ChatArchiveDetailController(
    args: Bundle? = null,
) : TitledLayoutController(
    args = args,
    layoutRes = R.layout.chat_archive_detail_controller,
),
    DocumentListener {
    override val trackingName: String = "concierge_chat_archived"

    /**
     * Both ids are read lazily from the arguments bundle on first access and fall back to the
     * given default when the key is missing; conversationId also feeds the view-model factories
     * below.
     */
    private val accountId by lazy { getArgs().getString(EXTRA_ACCOUNT_ID, "") }
    private val conversationId by lazy { getArgs().getString(EXTRA_CONVERSATION_ID, "") }

    /**
     * Supplies the detail states, the message loading and reopen actions, and the transitions
     * handled in onTransitionEvent.
     */
    private val viewModel: ConversationDetailViewModel by viewModelFor {
        ServiceLocator3.chatConversationViewModelFactory(conversationId)
    }

    /**
     * Used only to report shown messages and to mark the initial position once a Loaded state
     * arrives.
     */
    private val conversationViewModel: ChatViewModel by viewModelFor {
        ServiceLocator3.chatViewModelFactory(this, conversationId)
    }

    /**
     * Emits ConversationLoaded states that open the rating dialog; it is bound to conversationId
     * through observeConversationClosed and observeConversation.
     */
    private val ratingViewModel: ConversationRatingViewModel by viewModelFor {
        ServiceLocator3.chatStatusViewModelFactory(
            this,
            true,
        )
    }

    private val chatStore: MessageActionsViewModel by viewModelFor {
        ServiceLocator3.chatSessionViewModelFactory()
    }
    /**
     * Only its connectionState stream is used, as the input of the connection banner.
     */
    private val chatSettings: ConnectionStateViewModel by viewModelFor {
        ServiceLocator3.chatListViewModelFactory()
    }

    /**
     * Created on first use in onViewCreated, where it is handed to the adapter and attached to the
     * list. Only the COPY action is handled here, by putting the message content on the clipboard;
     * any other action has no effect. getControllerContext()!! throws if no context is attached
     * when a copy is chosen.
     */
    private val chatMessageActionView by lazy {
        MessageActionsController(
            accountId,
            chatStore,
        ) { message, action ->
            if (action == ChatMessageActions.MessageAction.COPY) {
                message.getContent().copyToClipboard(getControllerContext()!!, R.string.Chat_Message)
            }
        }
    }

    private lateinit var chatDetailProgressBar: ProgressBar

    private lateinit var chatDetailMessageList: RecyclerView

    private lateinit var scrollButton: ExtendedFloatingActionButton

    private lateinit var chatReopenButton: ExtendedFloatingActionButton

    /**
     * Held so that a new reopen tap can replace the dialog and onDestroyView can dismiss it.
     */
    private var disclaimerDialog: Dialog? = null

    private lateinit var socketBanner: ConnectionBannerController

    /**
     * The rating dialog currently shown, if any; showNewConversationDialog checks it so that a
     * second dialog is not stacked on top.
     */
    private var activeDialog: RatingDialog? = null

    private lateinit var adapter: ChatMessageAdapter

    /**
     * Bundle.getString returns the default when the key is absent or mapped to null. A null
     * agentName passed to the secondary constructor therefore yields the new-conversation title,
     * and with no context attached the title stays null.
     */
    private val agentName by lazy {
        getArgs().getString(
            EXTRA_AGENT_NAME,
            getControllerContext()?.getString(R.string.Chat_NewConversationTitle),
        )
    }

    /**
     * Packs the three values into the arguments bundle, from which the lazy properties above read
     * them back through getArgs().
     */
    constructor(conversationId: String, agentName: String?, accountId: String) : this(
        BundleBuilder()
            .putString(EXTRA_CONVERSATION_ID, conversationId)
            .putString(EXTRA_AGENT_NAME, agentName)
            .putString(EXTRA_ACCOUNT_ID, accountId)
            .bundle,
    )

    /**
     * The detail stream is subscribed before loadMessages is called, so the states that loading
     * produces reach handleChatState. The rating stream is filtered to ConversationLoaded first,
     * which means the cast after it cannot fail; each such state opens the rating dialog.
     */
    private fun observeViewModels() {
        viewModel.state.subscribe(::handleChatState).addTo(destroyViewDisposables)
        ratingViewModel.state
            .filter(::isRatingEvent)
            .cast(ConversationRatingViewModel.ConversationDetailState.ConversationLoaded::class.java)
            .subscribe(::onRatingRequested)
            .addTo(destroyViewDisposables)

        viewModel.loadMessages()

        ratingViewModel.observeConversation(conversationId)
    }

    /**
     * Runs from onAttach and needs socketBanner, which onViewCreated assigns; the subscription is
     * tied to destroyDisposables rather than to the view's disposables.
     */
    private fun observeSocketBanner() {
        socketBanner.observeConnection().addTo(destroyDisposables)
    }

    private fun setupChatActions() {
        // This throws if getActivity() returns null.
        chatMessageActionView.attach(getActivity()!!, chatDetailMessageList)
        // The stream reports whether the message action menu is open; errors are passed to
        // DebugLog.logException rather than being left without a handler.
        chatMessageActionView.getMenuOpenStream()
            .subscribe(::onScrollVisibilityChanged, DebugLog::logException)
            .addTo(destroyViewDisposables)
    }

    private fun observeTransitions() {
        viewModel.transitions.subscribe(::onTransitionEvent).addTo(destroyViewDisposables)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        observeSocketBanner()
    }

    override fun onViewCreated(
        view: View,
        context: Context,
    ) {
        super.onViewCreated(view, context)

        // The input row is looked up only so that it can be hidden further down.
        val inputContainer = view.findViewById<LinearLayout>(R.id.chatDetailInputContainer)
        val errorMessageView = view.findViewById<MessageView>(R.id.chatDetailErrorMessage)

        chatDetailProgressBar = view.findViewById(R.id.chatDetailProgressBar)
        chatDetailMessageList = view.findViewById(R.id.chatDetailMessageList)
        scrollButton = view.findViewById(R.id.scrollButton)
        chatReopenButton = view.findViewById(R.id.archiveChatReopen)

        setTitle(agentName)

        // The adapter must exist before observeViewModels runs, because Loaded states call
        // setProfile and setItems on it.
        adapter = ChatMessageAdapter(context, accountId, this, chatMessageActionView, messageListener)

        chatDetailMessageList.adapter = adapter
        // Adds bottom padding equal to the fab_shrink_size dimension below the item at adapter
        // position 0.
        chatDetailMessageList.addItemDecoration(
            ItemSpacingDecoration(
                context.resources.getDimensionPixelSize(R.dimen.fab_shrink_size),
                { position -> position == 0 },
            ),
        )
        // reverseLayout is true, so adapter position 0 is drawn at the bottom edge;
        // scrollToBottom, the spacing decoration and the scroll-button checks all rely on this.
        chatDetailMessageList.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        chatDetailMessageList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int,
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // A positive dy shrinks the reopen button, a negative dy extends it again, and a
                // zero dy leaves it unchanged.
                when {
                    dy > 0 -> chatReopenButton.shrink()
                    dy < 0 -> chatReopenButton.extend()
                }
            }
        })

        // Must be assigned before observeViewModels and before onAttach, since handleChatState and
        // observeSocketBanner both use it.
        socketBanner =
            ConnectionBannerController(
                context,
                errorMessageView,
                chatSettings.connectionState,
            )

        inputContainer.hide()

        // Starts shrunk; its visibility is later set by updateScrollButton and the message menu
        // stream.
        scrollButton.shrink()
        scrollButton.setOnClickListener(::scrollToBottom)
        chatReopenButton.setOnClickListener(::onReopenClicked)

        // Binds the rating view model to this conversation before observeViewModels subscribes to
        // its states and calls observeConversation.
        ratingViewModel.observeConversationClosed(conversationId)

        observeViewModels()
        setupChatActions()

        observeTransitions()
    }

    /**
     * Opens the selected document in a DocumentDetailController, pushed with slide transitions in
     * both directions. This controller's own target is passed on, so the document screen reports
     * to that same target rather than to this chat.
     */
    override fun onDocumentSelected(msg: MessageDocument) {
        msg.data.apply {
            val documentController =
                DocumentDetailController(
                    documentTitle,
                    documentId,
                    null,
                    documentOwnerProfileId,
                    true,
                )

            documentController.setTargetController(getTargetController())
            getRouter().pushController(
                RouterTransaction
                    .with(documentController)
                    .pushChangeHandler(SlideTransition())
                    .popChangeHandler(SlideTransition()),
            )
        }
    }

    /**
     * Both dialogs are held in fields and are dismissed here so they do not outlive the view they
     * were shown from; the action view is detached before the list is discarded.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        disclaimerDialog?.dismiss()

        chatMessageActionView.detach()
        activeDialog?.dismiss()
    }

    private fun scrollToBottom(view: View) {
        chatDetailMessageList.smoothScrollToPosition(0)
    }

    /**
     * The prompt event is sent on every tap, even when the dialog is later cancelled. Any earlier
     * disclaimer dialog is dismissed before the new one is stored, so only one is held at a time.
     * Cancel has no listener and simply closes the dialog.
     */
    private fun onReopenClicked(view: View) {
        sendEvent(
            ConversationReopenPromptEvent(),
        )

        disclaimerDialog?.dismiss()
        disclaimerDialog =
            AlertDialogBuilder(getControllerContext()!!)
                .setTitle(R.string.Chat_Archive_Reopen_Disclaimer_Title)
                .setMessage(R.string.Chat_Archive_Reopen_Disclaimer)
                .setPositiveButton(R.string.App_OK, ::onReopenConfirmed)
                .setNegativeButton(R.string.App_Cancel, null)
                .show()
    }

    /**
     * Sends the confirm event and then asks the view model to reopen the conversation; navigation
     * happens only once a ConversationOpened transition arrives.
     */
    private fun onReopenConfirmed(
        di: DialogInterface,
        which: Int,
    ) {
        sendEvent(
            ConversationReopenPromptConfirmEvent(),
        )

        viewModel.reopen()
    }

    /**
     * Loading hides the banner and shows the progress bar. Loaded hides the progress bar, shows
     * the reopen button only when showReopenButton is set, and gives the profile to the adapter
     * before the messages. Error shows a retry action in the banner, and any other state is
     * ignored. For example, a failed load gives Error; a retry tap then calls loadMessages, and
     * the next Loading hides the banner again.
     */
    private fun handleChatState(state: ConversationDetailState) {
        when {
            state is ConversationDetailState.Loading -> {
                socketBanner.hideBanner()

                chatDetailProgressBar.show()
            }

            state is ConversationDetailState.Loaded -> {
                chatDetailProgressBar.hide()
                chatReopenButton.setVisible(state.showReopenButton)

                conversationViewModel.markInitialPositionShown()

                adapter.setProfile(state.profile)
                adapter.setItems(state.messages)
            }

            state is ConversationDetailState.Error -> {
                chatDetailProgressBar.hide()

                socketBanner.showErrorAction(R.string.App_Error, ::onRetryClicked)
            }
        }
    }

    private fun onRetryClicked(view: View) {
        viewModel.loadMessages()
    }

    private fun isRatingEvent(state: ConversationRatingViewModel.ConversationDetailState): Boolean {
        return state is ConversationRatingViewModel.ConversationDetailState.ConversationLoaded
    }

    private fun onRatingRequested(loaded: ConversationRatingViewModel.ConversationDetailState.ConversationLoaded) {
        showNewConversationDialog(conversationId = loaded.conversationId, partnerName = loaded.partnerName)
    }

    /**
     * The scroll button is hidden while the message menu is open; when the menu closes, the
     * button's visibility is recomputed from the list position instead of being restored.
     */
    private fun onScrollVisibilityChanged(visible: Boolean) {
        if (visible) {
            scrollButton.setVisible(false)
        } else {
            messageListener.updateScrollButton()
        }
    }

    /**
     * Only ConversationOpened is acted on, by opening that conversation with its profile and
     * conversation ids; all other transitions are ignored.
     */
    private fun onTransitionEvent(it: ConversationDetailTransition) {
        when (it) {
            is ConversationDetailTransition.ConversationOpened -> {
                Navigator.openConversation(getControllerContext(), it.profileId, it.conversationId)
            }

            else -> Unit
        }
    }

    /**
     * Handed to ChatMessageAdapter; both callbacks recompute the scroll button after each insert
     * or update.
     */
    private val messageListener =
        object : MessageActionListener {
            override fun onMessageInserted(
                position: Int,
                message: Message,
            ) {
                updateScrollButton()

                // The message counts as latest when it was inserted at position 0, or when
                // chatDetailMessageList.findViewHolderForLayoutPosition(0) returns a non-null result.
                val isLatest = chatDetailMessageList.findViewHolderForLayoutPosition(0) != null || position == 0

                // Reports each inserted message along with whether it counts as latest.
                conversationViewModel.onMessageShown(message, isLatest)
            }

            override fun onMessageUpdated(
                position: Int,
                message: Message,
            ) {
                updateScrollButton()
            }

            // Shows the scroll button while the item at position 0 is not on screen.
            fun updateScrollButton() {
                val isScrolledToBottom = chatDetailMessageList.findViewHolderForAdapterPosition(0) == null
                scrollButton.setVisible(isScrolledToBottom)
            }
        }

    private fun showNewConversationDialog(
        conversationId: String,
        partnerName: String?,
    ) {
        // Returns without showing anything when no activity is attached or a rating dialog is
        // already showing, so repeated ConversationLoaded states show only one dialog at a time. A
        // null partnerName falls back to the new-conversation title.
        val context = getActivity() ?: return
        if (activeDialog?.isShowing == true) return

        val partner = partnerName ?: context.getString(R.string.Chat_NewConversationTitle)
        activeDialog =
            RatingDialog(
                context,
                conversationId,
                partner,
            )

        // The dialog cannot be dismissed with back or an outside tap. It closes only from its own
        // controls or when dismissed in onDestroyView.
        activeDialog?.setCancelable(false)
        activeDialog?.show()
    }

    /**
     * Argument keys shared by the secondary constructor and the lazy reads of the arguments
     * bundle.
     */
    private companion object {
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"

        const val EXTRA_AGENT_NAME = "extra_agent_name"

        const val EXTRA_ACCOUNT_ID = "extra_account_id"
    }

    // Adds bottom spacing below the items for which isNeeded returns true.
    private class ItemSpacingDecoration(
        private val spacing: Int,
        private val isNeeded: (Int) -> Boolean,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            // getChildAdapterPosition gives RecyclerView.NO_POSITION for a view no longer bound to
            // an adapter item, and the position == 0 check rejects it, so such views get no added
            // offset.
            val position = parent.getChildAdapterPosition(view)
            if (isNeeded(position)) {
                outRect.set(0, 0, 0, spacing)
            }
        }
    }
}
