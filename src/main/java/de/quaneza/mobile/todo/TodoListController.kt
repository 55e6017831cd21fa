package de.quaneza.mobile.todo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.TodoSelectedEvent
import de.quaneza.mobile.analytics.events.TodoUnsupportedEvent
import de.quaneza.mobile.data.documents.DocumentUploadViewModel
import de.quaneza.mobile.data.documents.DocumentUploadViewModel.UploadState.ERROR
import de.quaneza.mobile.data.documents.DocumentUploadViewModel.UploadState.FINISHED
import de.quaneza.mobile.data.documents.DocumentUploadViewModel.UploadState.UPLOADING
import de.quaneza.mobile.data.documents.DocumentUploadViewModel.UploadStatus
import de.quaneza.mobile.data.todos.CustomerToDo
import de.quaneza.mobile.data.todos.ToDosViewModel
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosState
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosState.ToDosErrorState
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosState.ToDosLoadedState
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosState.ToDosLoadingState
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosTransition
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosTransition.FeedbackTransition
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosTransition.ResetTransition
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosTransition.SelectToDoTransition
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosTransition.SelectUnsupportedToDoTransition
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.BaseScreenController
import de.quaneza.mobile.main.documents.upload.ActivityResultHandler
import de.quaneza.mobile.main.documents.upload.PageUploadAction
import de.quaneza.mobile.main.documents.upload.ScanActivity
import de.quaneza.mobile.main.documents.upload.ScanResult
import de.quaneza.mobile.main.documents.upload.ScanResultListener
import de.quaneza.mobile.rating.FeedbackBottomSheet
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.pushController
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.AlertBottomSheet
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import de.quaneza.mobile.widget.ViewModelController

class TodoListController(args: Bundle? = null) : ViewModelController(args, R.layout.to_dos_list_controller) {

    /**
     * Packs both ids into the argument bundle: the profile id is read once by the view model
     * factory, and the to-do id is read once and then removed by showDeepLinkedTodo.
     */
    constructor(profileId: String?, todoId: String?) : this(
        BundleBuilder()
            .putString(TODO_ID_ARG, todoId)
            .putString(PROFILE_ID_ARG, profileId)
            .getBundle()
    )

    companion object {
        private const val TODO_ID_ARG = "arg_todo_id"
        private const val PROFILE_ID_ARG = "arg_profile_id"
        // Public because the same code must be used to start the scan in startScan and to register
        // the result listener in onViewCreated.
        const val REQUEST_SCAN = 90210
    }

    override val trackingName = "todos_list"

    /**
     * The view model is created on first use; args!! throws if the controller was built with a
     * null bundle.
     */
    private val viewModel by viewModelFor<ToDosViewModel> {
        ServiceLocator3.toDosViewModelFactory(args!!.getString(PROFILE_ID_ARG))
    }

    private val uploadViewModel by viewModelFor<DocumentUploadViewModel> {
        ServiceLocator3.documentsViewModelFactory()
    }

    private lateinit var todosList: RecyclerView
    private lateinit var emptyMessage: ViewGroup
    private lateinit var errorMessageView: MessageView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var adapter: TodoListAdapter
    private lateinit var progressBar: ProgressBar

    /**
     * Kept so onDestroyView and later calls can dismiss it; the outdated dialog and the
     * upload-error dialog share this field, so showing one dismisses the other.
     */
    private var outdatedDialog: AlertDialog? = null
    private var visaUploadDialog: TrackedBottomSheetDialog? = null

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        errorMessageView = view.findViewById(R.id.errorMessageView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        todosList = view.findViewById(R.id.todosList)
        emptyMessage = view.findViewById(R.id.emptyMessage)
        progressBar = view.findViewById(R.id.todoDocumentUploadProgress)
        // A tap on a row goes through openTodo, which logs the event before asking the view model
        // to select the to-do.
        adapter = TodoListAdapter(context) { openTodo(it) }
        todosList.adapter = adapter

        swipeRefreshLayout.setColorSchemeResources(R.color.quaneza)
        swipeRefreshLayout.setOnRefreshListener { viewModel.loadToDos(true) }

        (parentController as? BaseScreenController)
            ?.getToolbar()
            ?.setTitle(context.getString(R.string.CustomerToDo_List_Title))

        // The observers are attached before the uploads are observed and before the first load is
        // started at the end of this method.
        observeViewModel()
        observeUploadState()

        // Uploads the scanned pages and reloads the scanned to-do when the scan succeeds
        registerActivityResultListener(
            REQUEST_SCAN,
            ActivityResultHandler(object : ScanResultListener {
                // Failure and cancel both clear the view model's selection, because no pages came
                // back.
                override fun onScanFailed() {
                    viewModel.clearSelection()
                }

                override fun onScanCanceled() {
                    viewModel.clearSelection()
                }

                override fun onScanSucceeded(scanResult: ScanResult) {
                    val activityContext = controllerContext!!

                    router.popCurrentController()

                    uploadViewModel.subscribeToDelegate(PageUploadAction.create(activityContext, scanResult))
                    viewModel.loadToDo(scanResult.profileId, scanResult.todoId!!)
                }
            })
        )

        uploadViewModel.observeUploads()

        viewModel.loadToDos(true)
    }

    /**
     * The dismiss listener is cleared first, so dismissing the visa dialog during teardown cannot
     * open the feedback sheet.
     */
    override fun onDestroyView(view: View) {
        outdatedDialog?.dismiss()
        visaUploadDialog?.setOnDismissListener(null)
        visaUploadDialog?.dismiss()
        super.onDestroyView(view)
    }

    /**
     * Public, so the detail controller, which has this controller as its target, can start a scan
     * whose result comes back to the listener registered in onViewCreated.
     */
    fun startScan(todo: CustomerToDo) {
        val activityContext = controllerContext!!

        val intent = ScanActivity.createIntent(
            activityContext,
            todo.profileId,
            todo.title,
            false,
            todo.id
        )
        // With CLEAR_TOP, a ScanActivity already running in the task is brought forward and the
        // activities above it are closed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, REQUEST_SCAN)
    }

    private fun observeViewModel() {
        viewModel.state
            .subscribe { state -> handleListState(state) }
            .addTo(destroyViewDisposables)

        viewModel.transitions
            .subscribe { transition -> handleViewEvent(transition) }
            .addTo(destroyViewDisposables)
    }

    private fun observeUploadState() {
        uploadViewModel.state
            .subscribe { state -> handleUploadState(state) }
            .addTo(destroyViewDisposables)
    }

    private fun handleListState(state: ToDosState) {
        // The spinner shows only while loading, so a pull-to-refresh stops spinning on either a
        // loaded or an error state.
        swipeRefreshLayout.isRefreshing = state is ToDosLoadingState

        if (state is ToDosErrorState) {
            // The retry listener forces a fresh load, just like pull-to-refresh.
            errorMessageView.showMessageResWithListener(R.string.App_Error) { viewModel.loadToDos(true) }
        } else {
            errorMessageView.collapse()
        }

        // Only a loaded state replaces the items, so during loading or error the list keeps its
        // previous contents.
        if (state is ToDosLoadedState) {
            adapter.todos = state.todos
            emptyMessage.setVisible(state.isEmpty)

            showDeepLinkedTodo(state.todos)
        }
    }

    private fun showDeepLinkedTodo(todos: List<CustomerToDo>) {
        // One-shot: the id is removed even when no to-do matches, so later loads, such as a
        // refresh or the reload after an upload, never reopen it.
        val deepLinkedTodoId = args.get(TODO_ID_ARG) ?: return
        args.remove(TODO_ID_ARG)

        // For example, an id of "42" opens only a to-do whose id equals "42"; if none matches,
        // nothing is selected.
        val deepLinkedTodo = todos.find { it.id == deepLinkedTodoId }

        if (deepLinkedTodo != null) {
            sendEvent(TodoSelectedEvent(deepLinkedTodo, "deeplink"))
            viewModel.selectToDo(deepLinkedTodo)
        }
    }

    private fun openTodo(customerToDo: CustomerToDo) {
        sendEvent(TodoSelectedEvent(customerToDo, "list"))
        viewModel.selectToDo(customerToDo)
    }

    private fun handleViewEvent(transition: ToDosTransition) {
        when (transition) {
            is SelectUnsupportedToDoTransition -> showOutdatedDialog(transition.customerToDo)
            is SelectToDoTransition -> {
                val c = TodoDetailController(transition.customerToDo.profileId, transition.customerToDo.id)
                // Lets the pushed detail controller reach this one, for example to call startScan.
                c.targetController = this
                router.pushController(c)
            }
            is ResetTransition -> showUploadError()
            is FeedbackTransition -> showVisaUploadDialog(transition.isFeedbackNeeded)
        }
    }

    private fun handleUploadState(status: UploadStatus) {
        when (status.state) {
            UPLOADING -> {
                // An UPLOADING status without progress is ignored; for a total of 4 with progress
                // 1, the bar shows one quarter filled.
                val progress = status.progress ?: return
                progressBar.show()
                progressBar.max = progress.total
                progressBar.progress = progress.progress
            }
            FINISHED -> {
                progressBar.hide()
                // Reloads the list after an upload so it shows the to-dos' new state.
                viewModel.loadToDos(refresh = true)
            }
            ERROR -> {
                progressBar.hide()
                // Unlike the load error, this message has no retry listener.
                errorMessageView.showMessageRes(R.string.Documents_UploadFailed)
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun showOutdatedDialog(customerToDo: CustomerToDo) {
        sendEvent(TodoUnsupportedEvent(customerToDo))
        // Dismisses any earlier outdated or upload-error dialog, so only one is shown at a time.
        outdatedDialog?.dismiss()
        val context = controllerContext!!

        outdatedDialog = AlertDialogBuilder(context)
            .setTitle(R.string.App_Outdated_Title)
            .setMessage(R.string.App_Outdated_Message)
            .setPositiveButton(R.string.App_Update) { _, _ -> Navigator.openAppInStore(controllerContext!!) }
            .setNegativeButton(R.string.App_Cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showUploadError() {
        val context = controllerContext

        outdatedDialog?.dismiss()
        // Passing null as the listener means the button only closes the dialog.
        outdatedDialog = AlertDialogBuilder(context!!)
            .setMessage(R.string.Documents_Upload_InitializationFailed)
            .setPositiveButton(R.string.App_Close, null)
            .show()
    }

    private fun showVisaUploadDialog(showRatingAfter: Boolean) {
        visaUploadDialog?.dismiss()
        val context = controllerContext!!

        visaUploadDialog = AlertBottomSheet.Builder(context)
            .setTitleRes(R.string.CustomerToDo_Visa_Upload_Title)
            .setMessageRes(R.string.CustomerToDo_Visa_Upload_Message)
            .setIconRes(R.drawable.ic_thumbup)
            .build()
        // The rating sheet opens only after the visa sheet is dismissed, and only when feedback
        // was requested.
        visaUploadDialog?.setOnDismissListener {
            if (showRatingAfter) {
                FeedbackBottomSheet.create(controllerContext!!).show()
            }
        }

        visaUploadDialog?.show()
    }
}
