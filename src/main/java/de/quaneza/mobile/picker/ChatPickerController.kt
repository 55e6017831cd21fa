/*
 * Lists chat conversations so the user can pick where a document is attached, and passes the
 * chosen conversation id, or null from the new-chat button, to the lazyValue owner's pickDocument.
 * onViewCreated binds the views and the adapter, and onAttach then starts observing viewModel
 * states, whose callback uses those bound views. Each state sets the progress bar and button
 * visibility, shows an error with a retry action, fills the adapter, or starts the first load.
 */
package de.quaneza.mobile.picker

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import de.quaneza.mobile.R
import de.quaneza.mobile.conversation.ChatListViewModel
import de.quaneza.mobile.conversation.ChatConversationListSource
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.chat.ConversationListAdapter
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.LazyValueFragment

/**
 * Displays the chat list for choosing the conversation to attach a document to.
 */
class ChatPickerController(args: Bundle? = null) :
    LazyValueFragment<DocumentPickerController>(args, R.layout.picker_document_chat_list_controller) {

    private lateinit var chatList: RecyclerView
    private lateinit var newChatButton: ExtendedFloatingActionButton
    private lateinit var emptyContainer: ViewGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: ConversationListAdapter

    /**
     * The value is fixed, so trackingName always returns it.
     */
    private val screenName: String? = "chat_attachment_doc"

    override val trackingName: String? get() = screenName

    // region View Models

    private val viewModel = ChatListViewModel(
        ChatConversationListSource(ServiceLocator2.provideChatInteractor())
    )

    private fun observeState() {
        // The subscription is added to destroyDisposables, which ties its disposal to that
        // container rather than to each detach.
        viewModel.getStates().subscribe { viewState ->
            progressBar.setVisible(viewState.state == ChatListViewModel.State.LOADING)
            // The new-chat button appears only after a successful load, so a chat can't be started
            // while the list is loading or has failed.
            newChatButton.setVisible(viewState.state == ChatListViewModel.State.SUCCESS)
            when (viewState.state) {
                // The retry listener reloads the chat list directly.
                ChatListViewModel.State.ERROR -> lazyValue?.showErrorMessage { viewModel.loadChatList() }

                ChatListViewModel.State.SUCCESS -> {
                    adapter.setItems(viewState.conversationList)
                }

                // The INITIAL state starts the first load. LOADING and any other unlisted state
                // fall to else, which calls showContent on the owner.
                ChatListViewModel.State.INITIAL -> viewModel.loadChatList()

                else -> lazyValue?.showContent()
            }
        }.addTo(destroyDisposables)
    }

    // endregion

    // region Life Cycle

    override fun onAttach(view: View) {
        super.onAttach(view)
        lazyValue?.setTitleRes(R.string.Documents_Attachment_Title)

        // observeState must run after onViewCreated has set the lateinit views, because its
        // callback uses them.
        observeState()
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        chatList = view.findViewById(R.id.pickerChatList)
        newChatButton = view.findViewById(R.id.pickerChatNew)
        emptyContainer = view.findViewById(R.id.emptyContainer)
        progressBar = view.findViewById(R.id.pickerChatListProgress)

        adapter = ConversationListAdapter(context) {
            // Tapping a row hands the owner that conversation's id.
            lazyValue?.pickDocument(it.id)
        }
        chatList.adapter = adapter

        newChatButton.setOnClickListener {
            // Passes null in place of a conversation id.
            lazyValue?.pickDocument(null)
        }

        // Shows the empty container while the adapter has no items
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only onChanged is overridden, so only full data-set change notifications update the
            // empty container. Range insert or remove notifications leave it as it was.
            override fun onChanged() {
                emptyContainer.setVisible(adapter.itemCount == 0)
            }
        })
    }

    override fun createViewModels(): List<LegacyView> = listOf(
        viewModel
    )
    // endregion
}
