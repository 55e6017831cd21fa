package de.quaneza.mobile.todo

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.TodoActionEvent
import de.quaneza.mobile.data.todos.CustomerToDo
import de.quaneza.mobile.data.todos.ToDoDetailViewModel
import de.quaneza.mobile.data.todos.ToDoDetailViewModel.ToDoDetailState
import de.quaneza.mobile.data.todos.ToDoDetailViewModel.ToDoDetailState.ToDoDetailErrorState
import de.quaneza.mobile.data.todos.ToDoDetailViewModel.ToDoDetailState.ToDoDetailLoadedState
import de.quaneza.mobile.data.todos.ToDoDetailViewModel.ToDoDetailState.ToDoDetailLoadingState
import de.quaneza.mobile.data.todos.VisaToDo
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.BaseScreenController
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.ViewModelController

/**
 * Displays the details for a particular customer todo.
 *
 */
public class TodoDetailController(args: Bundle? = null) : ViewModelController(args, R.layout.to_do_detail_controller) {

    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var message: TextView
    private lateinit var messageContainer: ViewGroup
    private lateinit var actionButton: Button
    private lateinit var imageView: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: MessageView

    /**
     * The getter reads screenName on each access, so it returns the value assigned below rather
     * than a copy taken at declaration time.
     */
    override val trackingName: String
        get() = screenName

    private val screenName = "customer_todo_detail"

    private val viewModel: ToDoDetailViewModel by viewModelFor {
        val profileId = args!!.getString(ARG_PROFILE_ID)!!
        val todoId = args.getString(ARG_TODO_ID, "")
        ServiceLocator3.toDoDetailViewModelFactory(profileId, todoId)
    }

    /**
     * Stores both ids in the args bundle under the companion keys that the viewModel factory reads
     * back.
     */
    public constructor(profileId: String, todoId: String) : this(
            BundleBuilder()
                    .putString(ARG_TODO_ID, todoId)
                    .putString(ARG_PROFILE_ID, profileId)
                    .getBundle()
    )

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        title = view.findViewById(R.id.todo_title)
        description = view.findViewById(R.id.todo_description)
        messageContainer = view.findViewById(R.id.todo_message_container)
        message = view.findViewById(R.id.todo_message)
        actionButton = view.findViewById(R.id.todo_action_button)
        imageView = view.findViewById(R.id.todo_icon)
        progressBar = view.findViewById(R.id.todoProgressBar)
        errorView = view.findViewById(R.id.errorMessage)

        (getTargetController() as? BaseScreenController)?.getToolbar()?.setTitle("")

        // The subscription is made before load() so that the states emitted by that load reach
        // handleState.
        subscribeToState()
        viewModel.load()
    }

    private fun subscribeToState() {
        // The subscription is added to destroyViewDisposables, so it is released together with
        // that collection.
        viewModel.state
                .subscribe(::handleState)
                .addTo(destroyViewDisposables)
    }

    /**
     * Each branch resets the widgets the other branches show. Loaded collapses the error and hides
     * progress, error hides progress, and loading collapses the error. The error branch leaves
     * previously bound text in place.
     */
    private fun handleState(state: ToDoDetailState) {
        when (state) {
            is ToDoDetailLoadedState -> {
                errorView.collapse()
                progressBar.hide()
                val ctd = state.customerToDo
                title.text = ctd.title
                description.text = ctd.description
                message.text = ctd.message
                // The container is hidden only when message is null; an empty string still shows
                // it.
                messageContainer.setVisible(ctd.message != null)
                bindIcon(ctd)
                bindActionButton(ctd)
            }
            is ToDoDetailErrorState -> {
                progressBar.hide()
                // Retrying calls load() again, so the screen passes back through the loading and
                // loaded or error states.
                errorView.showMessageResWithListener(R.string.App_Error, ::retryLoad)
            }
            is ToDoDetailLoadingState -> {
                errorView.collapse()
                progressBar.show()
            }
        }
    }

    /**
     * The View parameter is unused and exists only to match the listener signature expected by
     * showMessageResWithListener.
     */
    private fun retryLoad(view: View) = viewModel.load()

    private fun bindActionButton(ctd: CustomerToDo) {
        // Only the exact action "upload_document" gets the upload label. Any other value,
        // including a different case such as "Upload_Document", gets App_ForceUpdateMessage.
        val text = if (ctd.action == "upload_document") R.string.Action_DocumentUpload else R.string.App_ForceUpdateMessage
        actionButton.setText(text)
        actionButton.setOnClickListener { onActionClicked(ctd, it) }
    }

    /**
     * The event is sent for every action, but only "upload_document" triggers a scan. The nullable
     * cast gives null when no target controller is set, and the scan is then skipped.
     */
    private fun onActionClicked(ctd: CustomerToDo, view: View) {
        sendEvent(TodoActionEvent(ctd.action))
        if (ctd.action == "upload_document") {
            (getTargetController() as TodoListController?)?.startScan(ctd)
        }
    }

    private fun bindIcon(ctd: CustomerToDo) {
        when (ctd) {
            is VisaToDo -> imageView.setImageResource(R.drawable.ic_todo_visa)
            else -> imageView.setImageResource(R.drawable.ic_todo_visa)
        }
    }

    /**
     * Keys shared by the secondary constructor, which writes them, and the viewModel factory,
     * which reads them.
     */
    private companion object {
        const val ARG_TODO_ID = "arg_todo_id"
        const val ARG_PROFILE_ID = "arg_profile_id"
    }
}
