/*
 * Shows the document list as the master pane of a master-detail screen, with a filter drawer as
 * the detail view and document detail controllers opened on selection. View models come from the
 * service locators. createMasterView binds the list, adapter and refresh paths. onViewReady
 * attaches swipe actions, filter streams and the export and paid-mark observers, and onDestroyView
 * dismisses dialogs and detaches them again. Scans and file shares leave through
 * startActivityForResult and return through listeners registered in init by request code. Every
 * stream subscribed here is added to disposables, and each successful list load is handed to the
 * payable tracker, whose payable changes trigger another non-resetting fetch.
 */
package de.quaneza.mobile.main.documents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentExportEvent
import de.quaneza.mobile.analytics.events.DocumentFilterOpenEvent
import de.quaneza.mobile.analytics.events.DocumentOpenEvent
import de.quaneza.mobile.analytics.events.TodosListEvent
import de.quaneza.mobile.data.documents.DocumentExportPresenter
import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.data.documents.DocumentUploadViewModel
import de.quaneza.mobile.data.documents.DocumentsAuthGate
import de.quaneza.mobile.data.documents.DocumentsMasterViewModel
import de.quaneza.mobile.data.documents.MarkAsPaidUseCase
import de.quaneza.mobile.data.documents.MarkAsPaidViewModel
import de.quaneza.mobile.data.documents.PaidChangeObserver
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.hint.HintQueue
import de.quaneza.mobile.main.DetailHost
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.main.documents.filter.DocumentFilterChipsPresenter
import de.quaneza.mobile.main.documents.filter.DocumentFilterView
import de.quaneza.mobile.main.documents.payment.PaymentConsentSheet
import de.quaneza.mobile.main.documents.upload.ActivityResultHandler
import de.quaneza.mobile.main.documents.upload.PageUploadAction
import de.quaneza.mobile.main.documents.upload.ScanActivity
import de.quaneza.mobile.main.documents.upload.ScanResult
import de.quaneza.mobile.main.documents.upload.ScanResultListener
import de.quaneza.mobile.main.documents.upload.ScanResultTodo
import de.quaneza.mobile.main.documents.uploadresult.UploadFlowLauncher
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.FileHelper
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.support.StickyHeaderDecoration
import de.quaneza.mobile.deeplink.DeepLink
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.shareFile
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.widget.ChipRecyclerView
import de.quaneza.mobile.widget.CircularProgress
import de.quaneza.mobile.widget.MessageView
import java.util.concurrent.TimeUnit

/**
 * The controller is its own DetailProvider and DetailHost, so the same instance supplies the
 * filter drawer through getDetailView and opens document details through showDetail.
 */
class DocumentsController() : MasterDetailController(), DetailHost, MasterDetailController.DetailProvider {

    /**
     * Returned as routeName.
     */
    private val screenName: String = "documents"
    /**
     * Holds the onboarding hints queued after a successful list load; onDetach resets it.
     */
    private val tooltipQueue: HintQueue = HintQueue()
    /**
     * Lazy so that activity is read on first use, once the controller has one, rather than at
     * construction.
     */
    private val documentListViewModel: DocumentsMasterViewModel by lazy { ServiceLocator3.documentsMasterViewModel(activity) }
    /**
     * Built eagerly at construction, so the file-result listener registered in init can reach it
     * before any view exists.
     */
    private val exportViewModel: DocumentExportPresenter = DocumentExportPresenter(
        ServiceLocator2.provideDocumentsRepository(),
        DocumentsAuthGate(ServiceLocator2.getAuthManager())
    )
    /**
     * Results arrive through getResults, observed in observePaidMark, where only ERROR has a
     * visible effect.
     */
    private val paidMarkViewModel: MarkAsPaidViewModel = MarkAsPaidViewModel(
        MarkAsPaidUseCase(ServiceLocator2.provideDocumentsInteractor()),
        PaidChangeObserver(ServiceLocator2.provideDocumentsInteractor())
    )
    /**
     * Upload progress from this view model drives the uploadItem row in observeUpload.
     */
    private val uploadViewModel: DocumentUploadViewModel = DocumentUploadViewModel(ServiceLocator2.providePaymentsInteractor())
    /**
     * Null when there is no presenter or it holds no FilterDocumentPresenter; then the menu stays
     * invisible and no chips or filter streams are set up. Being lazy, the lookup runs once, so a
     * presenter that appears later is not picked up.
     */
    private val selectedDocumentViewModel: FilterDocumentPresenter? by lazy {
        getPresenter()?.findViewModel(FilterDocumentPresenter::class.java)
    }
    /**
     * Lazy for the same reason as documentListViewModel: activity is read on first use.
     */
    private val payableViewModel by lazy { ServiceLocator3.payableDocumentsTracker(activity) }
    private val activeProfileViewModel by lazy { ServiceLocator3.profileSelectionViewModel() }
    /**
     * Keeps at most one info dialog open; showInfoDialog dismisses the previous one and
     * onDestroyView dismisses and clears it.
     */
    private var activeAlertDialog: AlertDialog? = null
    /**
     * Cached so getDetailView hands back the same instance on every call.
     */
    private var filterView: DocumentFilterView? = null
    /**
     * The lateinit views are assigned in createMasterView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var actionProgressBar: ProgressBar
    private lateinit var errorMessage: MessageView
    private lateinit var freemiumDisclaimer: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var uploadItem: ViewGroup
    private lateinit var documentList: RecyclerView
    private lateinit var swipeOnboardingOverlayBottom: View
    private lateinit var swipeOnboardingOverlayTop: View
    private lateinit var emptyContainer: ViewGroup
    /**
     * Nullable because it is created in createMasterView while listCallbacks can be built earlier;
     * those callbacks assert it is set.
     */
    private var adapter: DocumentListAdapter? = null
    /**
     * Assigned in onViewReady, which must therefore run before onDestroyView calls close on it.
     */
    private lateinit var swipeActionsView: DocumentSwipeActions
    /**
     * Assigned only when a filter presenter exists, which is why onDestroyView checks
     * isInitialized first.
     */
    private lateinit var filterChipsView: DocumentFilterChipsPresenter
    /**
     * Assigned in createMenuView; onViewReady sets its visibility, so the menu view has to exist
     * by then.
     */
    private lateinit var toolbarMenu: View
    /**
     * Shared by the long-wait alert and the initialization-failure alert; each dismisses whatever
     * is already showing before replacing it.
     */
    private var longWaitDialog: Dialog? = null
    private var paymentDialog: PaymentConsentSheet? = null
    /**
     * Filled only by the deep-link constructor. A set initialDocumentId opens that document once
     * the master view exists and suppresses the onboarding hints; initialAction "scan" triggers
     * the upload support check in onViewReady.
     */
    private var initialProfileId: String? = null
    private var initialDocumentId: String? = null
    private var initialAction: String? = null

    init {
        // Receives the result of the share started in observeExport. With RESULT_OK and an intent,
        // the presenter gets a lambda that reads the returned Uri; any other outcome clears the
        // pending document.
        registerActivityResultListener(FILE_REQUEST_CODE) { result ->
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                exportViewModel.onDownloaded { data.data }
            } else {
                exportViewModel.clearPendingDocument()
            }
        }
        // Translates the four scan outcomes delivered by ActivityResultHandler into view model
        // calls.
        val scanListener = object : ScanResultListener {

            override fun onScanFailed() {
                // A failed scan only asks the list to refresh.
                documentListViewModel.requestRefresh()
            }

            override fun onScanSucceeded(scanResult: ScanResult) {
                // The assertion throws if the controller has no context when the scan result
                // arrives.
                val context = controllerContext!!
                // Starts the page upload; its progress is shown by observeUpload.
                uploadViewModel.subscribeToDelegate(PageUploadAction.create(context, scanResult))
                // The outcome comes back as a ShowWaitingTimesAlert transition, handled in
                // observeEvents by onUploadFinished.
                documentListViewModel.observeWaitingTimesAlert()
            }

            override fun onScanCanceledTodo(scanResult: ScanResultTodo) {
                documentListViewModel.openProfileDocument(scanResult.profileId, scanResult.todoId)
            }

            // A plain cancel has no effect.
            override fun onScanCanceled() {
            }
        }
        // Scan results are routed by SCAN_REQUEST_CODE, which must differ from FILE_REQUEST_CODE
        // for the two listeners to stay apart.
        registerActivityResultListener(SCAN_REQUEST_CODE, ActivityResultHandler(scanListener))
    }

    private val listCallbacks: DocumentListView = object : DocumentListView {
        // The callbacks assume the adapter has been set in createMasterView; the non-null
        // assertions throw if used before that.
        override fun isSwipeable(position: Int): Boolean = adapter!!.isSwipeable(position)

        override fun onIndexChanged(swipeState: Int) {
            // Pull-to-refresh is enabled only while swipeState is 0 and is switched off for any
            // other value.
            swipeRefresh.isEnabled = swipeState == 0
        }

        override fun notifyItemChanged(position: Int) {
            adapter!!.notifyItemChanged(position)
        }

        override fun getItem(itemPos: Int): DocumentItem = adapter!!.getItem(itemPos)
    }

    /**
     * Added to the router in onViewReady and removed in onDestroyView.
     */
    private val transactionListener = object : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
            // Matches a pop that leaves no controller (from set, to null, not a push) and a push
            // between two controllers; a push onto an empty stack or a pop to another controller
            // does not match.
            if ((from != null && to == null && !isPush) || (from != null && to != null && isPush)) {
                documentListViewModel.requestInAppReview(2129)
            }
        }

        override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
        }
    }

    /**
     * Ids go into args rather than a field; a null list leaves args without the key, so
     * createMasterView skips setFilteredDocIds.
     */
    constructor(documentList: ArrayList<String>?) : this() {
        // A null list adds nothing to args.
        if (documentList != null) {
            args.putStringArrayList(EXTRA_DOCUMENT_IDS, documentList)
        }
    }

    constructor(deepLink: DeepLink?) : this() {
        // A null deep link leaves all three initial fields null.
        deepLink?.run {
            initialProfileId = profileId
            initialDocumentId = documentId
            initialAction = action
        }
    }

    override fun getPaneWidth(): Int = Gravity.END

    /**
     * Shown in the detail pane while no detail controller is open.
     */
    override fun createDetailBackgroundView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.documents_empty_view, container, false)

    /**
     * Filtered ids are applied before the first fetch, and the views are bound before the
     * observers that write to them are subscribed.
     */
    override fun createMasterView(inflater: LayoutInflater, container: ViewGroup): View {
        if (args.containsKey(EXTRA_DOCUMENT_IDS)) {
            // Even when the key exists, a null list is skipped by let.
            args.getStringArrayList(EXTRA_DOCUMENT_IDS)?.let { ids ->
                documentListViewModel.setFilteredDocIds(ids)
            }
        }
        val view = inflater.inflate(R.layout.documents_master_controller, container, false)
        actionProgressBar = view.findViewById(R.id.actionProgressBar)
        errorMessage = view.findViewById(R.id.errorMessage)
        freemiumDisclaimer = view.findViewById(R.id.freemiumDisclaimer)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        uploadItem = view.findViewById(R.id.uploadItem)
        documentList = view.findViewById(R.id.documentList)
        swipeOnboardingOverlayBottom = view.findViewById(R.id.swipeOnboardingOverlayBottom)
        swipeOnboardingOverlayTop = view.findViewById(R.id.swipeOnboardingOverlayTop)
        emptyContainer = view.findViewById(R.id.emptyContainer)
        swipeRefresh.setColorSchemeResources(R.color.quaneza)
        swipeRefresh.setOnRefreshListener {
            // A pull refresh resets the data and scrolls to the top.
            refreshDocuments(resetData = true, scrollTop = true)
        }
        // The adapter's third click argument is ignored.
        adapter = DocumentListAdapter(controllerContext) { doc, bitmap, _ ->
            onDocumentClicked(doc, bitmap)
        }
        documentList.adapter = adapter
        documentList.layoutManager = LinearLayoutManager(activity)
        documentList.addItemDecoration(StickyHeaderDecoration())
        // Only payable entries pass, and distinct keeps every referenceId already seen. Each
        // reference therefore triggers at most one non-resetting refresh per subscription:
        // emissions for references A, B, A cause two refreshes.
        payableViewModel.getPayableStates()
                .filter {
                    it.isPayable
                }
                .distinct { it.referenceId }
                .subscribe {
                    refreshDocuments(resetData = false, scrollTop = false)
                }
                .addTo(disposables)
        // The observers are subscribed before the first fetch below.
        observeDocuments()
        observeEvents()
        observeUpload()
        refreshDocuments(resetData = false, scrollTop = false)
        initialDocumentId
            ?.run {
                // A deep-linked document opens with an empty name and no bitmap.
                openDocumentDetail(initialProfileId, "", this, null)
            }
        documentListViewModel
                .observeUnreadDocs()
        return view
    }

    override fun createMenuView(inflater: LayoutInflater, toolbar: ViewGroup): View {
        toolbarMenu = inflater.inflate(R.layout.document_master_toolbar_menu, toolbar, false)
        // Each click is tracked, and the drawer content is then set up as described below.
        toolbarMenu.setOnClickListener { clicked ->
            AnalyticsTracker.get(clicked.context)
                    .track(DocumentFilterOpenEvent("list"))
            // The drawer opens only with a filter presenter. The cast holds because getDetailView()
            // always returns a DocumentFilterView.
            selectedDocumentViewModel
                    ?.run {
                        (getDetailView() as DocumentFilterView).setViewModel(this)
                        stopPresenter()
                    }
        }
        // The tooltip reuses the menu's content description.
        TooltipCompat.setTooltipText(toolbarMenu, toolbarMenu.contentDescription)
        return toolbarMenu
    }

    override fun createTitleView(inflater: LayoutInflater, container: ViewGroup): View = (inflater.inflate(R.layout.toolbar_title, container, false) as TextView).apply {
        setText(R.string.Documents_Title)
    }

    override val routeName: String get() = screenName

    override fun getDetailView(): View {
        // Creates the filter view on first call; the assertion throws if there is no context at
        // that point.
        val view = filterView ?: DocumentFilterView(controllerContext!!)
        filterView = view
        return view
    }

    override fun setupViews() {
        // Scrolls the list back to the top.
        documentList.smoothScrollToPosition(0)
    }

    override fun onViewReady(view: View, context: Context) {
        super.onViewReady(view, context)

        // Swipe actions read and refresh rows through listCallbacks and dispatch export and
        // paid-mark actions to the two presenters.
        swipeActionsView = DocumentSwipeActions(context, listCallbacks, exportViewModel, paidMarkViewModel, AnalyticsTracker.get(context))
        val selectedDocumentsViewModel = selectedDocumentViewModel
        if (selectedDocumentsViewModel != null) {
            filterChipsView = DocumentFilterChipsPresenter(selectedDocumentsViewModel)
            filterChipsView.attach(view.findViewById<ChipRecyclerView>(R.id.rvChips))
            // Loaded filter states are forwarded to the list view model through
            // onFilterStateChanged.
            selectedDocumentsViewModel
                .observeState()
                .subscribe { state ->
                    onFilterStateChanged(state)
                }
                .addTo(disposables)
            selectedDocumentsViewModel
                .observeApplied()
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe {
                    reloadData()
                }
                .addTo(disposables)
        }
        swipeActionsView.attachTo(documentList)
        // The view models' own streams are started before observeExport and observePaidMark
        // subscribe to their output.
        exportViewModel.subscribeToLoads()
        uploadViewModel.observeUploads()
        observeExport()
        observePaidMark()
        // INVISIBLE rather than GONE, so the menu keeps its space in the toolbar when there is no
        // filter presenter.
        toolbarMenu.visibility = if (selectedDocumentViewModel == null) View.INVISIBLE else View.VISIBLE
        router.addChangeListener(transactionListener)
        activeProfileViewModel
                .observeSelection()
                .skip(1L)
                .subscribe(
                    {
                        if (getDetailController() != null) {
                            // An open detail is cleared before the new profile's documents are
                            // fetched.
                            clearBackStack()
                        }
                        documentListViewModel.fetchDocuments(true)
                    },
                    {
                    }
                )
                .addTo(disposables)
        // The literal sits on the left, so a null initialAction simply compares false.
        if ("scan" == initialAction) {
            documentListViewModel
                    .checkUploadSupport()
        }
    }

    override fun onDestroyView(view: View) {
        // Teardown mirrors onViewReady: swipe actions, chips and the change listener are released
        // before super.
        swipeActionsView.close()
        if (this::filterChipsView.isInitialized) {
            filterChipsView.detach()
        }
        router.removeChangeListener(transactionListener)
        // The payment sheet is dismissed but the field is not cleared, unlike the two alert
        // dialogs below.
        paymentDialog?.dismiss()
        activeAlertDialog?.dismiss()
        activeAlertDialog = null
        longWaitDialog?.dismiss()
        longWaitDialog = null
        // Pairs with observeUploads in onViewReady.
        uploadViewModel.unsubscribe()
        super.onDestroyView(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Drops queued hints so they are rebuilt on the next successful load.
        tooltipQueue.reset()
    }

    /**
     * Only these four are returned here; the upload, filter and profile view models are managed
     * through their own calls in this controller.
     */
    override fun createViewModels(): List<LegacyView> = listOf(
        documentListViewModel,
        exportViewModel,
        paidMarkViewModel,
        payableViewModel
    )

    override fun navigateToStart() {
        super.navigateToStart()
        // Records the document-master interaction after the base navigation.
        ServiceLocator2.provideInteractionsRecorder()
                .recordNext(R.string.inter_view_document_master)
    }

    private fun openDocumentDetail(profileId: String?, name: String, documentId: String, bitmap: Bitmap?) {
        // The detail controller gets the id, name and optional bitmap; profileId may be null for
        // deep links without a profile.
        showDetail(DocumentDetailController(name, documentId, bitmap, profileId, false))
    }

    /**
     * scrollTop only scrolls; resetData is passed unchanged to fetchDocuments.
     */
    private fun refreshDocuments(resetData: Boolean, scrollTop: Boolean) {
        if (scrollTop) {
            documentList.smoothScrollToPosition(0)
        }
        documentListViewModel.fetchDocuments(resetData)
    }

    private fun observeExport() {
        exportViewModel.stateStream()
                .subscribe { stateResult ->
                    val status = stateResult.state
                    // The progress bar shows only while an export is LOADING.
                    actionProgressBar.setVisible(status == DocumentExportPresenter.ExportState.LOADING)
                    if (status == DocumentExportPresenter.ExportState.ERROR) {
                        // The retry restarts the export for the failed document and category; the
                        // assertions throw if the state carries no ids.
                        errorMessage.showMessageResWithListener(R.string.App_Error) {
                            exportViewModel.startExport(null, stateResult.documentId!!, stateResult.categoryId!!)
                        }
                    } else {
                        errorMessage.collapse()
                    }
                }
                .addTo(disposables)
        exportViewModel.eventStream()
                .subscribe { result ->
                    when (result.type) {
                        DocumentExportPresenter.ExportEventType.SHARE_DOWNLOADED_DOCUMENT -> {
                            val tempFile = FileHelper.writeTempFile(activity, result.fileName, result.bytes)
                            // The bytes go to a temp file that is shared with FILE_REQUEST_CODE,
                            // so the outcome returns to the listener registered in init.
                            shareFile(tempFile, FILE_REQUEST_CODE)
                        }
                        DocumentExportPresenter.ExportEventType.COMPLETE_DOCUMENT_EXPORT ->
                            FileHelper.writeBytesToUri(applicationContext, result.uri!!.get(), result.bytes)
                        DocumentExportPresenter.ExportEventType.EXPORT_QUEUED ->
                            sendEvent(DocumentExportEvent(result.categoryId!!, "list"))
                        DocumentExportPresenter.ExportEventType.EXPORT_DISABLED ->
                            showInfoDialog(R.string.Documents_Export_disabledMessage)
                        else -> {
                        }
                    }
                }
                .addTo(disposables)
    }

    private fun observePaidMark() {
        paidMarkViewModel.getResults()
                .subscribe { state ->
                    when (state.state) {
                        // Only ERROR is surfaced; every other transition state is ignored.
                        MarkAsPaidViewModel.TransitionState.ERROR -> errorMessage.showMessageRes(R.string.App_Error)
                        else -> {
                        }
                    }
                }
                .addTo(disposables)
    }

    private fun observeDocuments() {
        documentListViewModel
                .state
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe { state ->
                    swipeRefresh.isRefreshing = state.state == DocumentsMasterViewModel.State.LOADING
                    // The disclaimer is shown whenever upload is not enabled.
                    freemiumDisclaimer.setVisible(!state.uploadEnabled)
                    if (state.state != DocumentsMasterViewModel.State.ERROR) {
                        // The error banner collapses for every state except ERROR.
                        errorMessage.collapse()
                    }
                    if (state.state == DocumentsMasterViewModel.State.SUCCESS) {
                        emptyContainer.setVisible(state.documents.isEmpty())
                        adapter?.setDocuments(state.documents, state.supportsPayment)
                        // Hints are queued only when no deep-linked document is pending and no
                        // detail is visible; the assertion below throws without a parent
                        // controller.
                        if (initialDocumentId == null && !isDetailVisible()) {
                            val ctaHint = ServiceLocator2.provideAnalyticsService().getHint("cta_button")
                            val filterHint = ServiceLocator2.provideAnalyticsService().getHint("document_filter_hint")
                            tooltipQueue.enqueue(HINT_POSITION_CTA, ctaHint)
                            tooltipQueue.enqueue(HINT_POSITION_FILTER, filterHint) {
                                // The filter hint is reset after it is shown.
                                filterHint.reset()
                            }
                            tooltipQueue.showIfNeeded(getParentController()!!)
                        }
                        // Every successful list is handed to the payable view model, whose change
                        // stream in createMasterView reloads the list again without reset; only
                        // changes passing the hasChanged check lead to that reload.
                        payableViewModel.trackDocuments(state.documents)
                    } else if (state.state == DocumentsMasterViewModel.State.ERROR) {
                        errorMessage.showMessageResWithListener(R.string.App_Error) {
                            // The retry resets the data but keeps the scroll position.
                            refreshDocuments(resetData = true, scrollTop = false)
                        }
                    }
                }
                .addTo(disposables)
    }

    private fun observeEvents() {
        documentListViewModel
                .transitions
                .subscribe { event ->
                    when (event) {
                        is DocumentsMasterViewModel.TransitionResult.NewDocumentsFound ->
                            documentList.postDelayed({ swipeActionsView.bind(this) }, DELAY_MS)
                        is DocumentsMasterViewModel.TransitionResult.ShowReviewPrompt ->
                            refreshDocuments(resetData = false, scrollTop = false)
                        is DocumentsMasterViewModel.TransitionResult.HideReviewPrompt ->
                            refreshDocuments(resetData = true, scrollTop = false)
                        is DocumentsMasterViewModel.TransitionResult.UploadEnabled ->
                            showPaymentConsent()
                        is DocumentsMasterViewModel.TransitionResult.ShowUploadButton ->
                            startScan()
                        is DocumentsMasterViewModel.TransitionResult.HideUploadButton ->
                            showInfoDialog(R.string.Documents_UploadDisabledMessage)
                        is DocumentsMasterViewModel.TransitionResult.RefreshRequested ->
                            showUploadInitializationFailed()
                        is DocumentsMasterViewModel.TransitionResult.ShowWaitingTimesAlert ->
                            onUploadFinished(event.showWaitingTimesAlert)
                        is DocumentsMasterViewModel.TransitionResult.OpenTodo -> {
                            sendEvent(TodosListEvent("document_upload"))
                            val context = controllerContext!!
                            Navigator.openTodo(context, event.profileId, event.todoId)
                        }
                        is DocumentsMasterViewModel.TransitionResult.OpenProfile -> {
                            sendEvent(TodosListEvent("document_upload"))
                            val context = controllerContext!!
                            Navigator.openTodoList(context, event.profileId)
                        }
                    }
                }
                .addTo(disposables)
    }

    private fun observeUpload() {
        uploadViewModel
                .state
                .subscribe { state ->
                    val item = uploadItem
                    if (state.state == DocumentUploadViewModel.UploadState.UPLOADING) {
                        // An UPLOADING state without progress is ignored and leaves the row as it
                        // was.
                        val progress = state.progress ?: return@subscribe
                        item.show()
                        // The circular progress shows progress against total, and the description
                        // shows the document name.
                        item.findViewById<CircularProgress>(R.id.progressBar).setProgress(progress.progress, progress.total)
                        item.findViewById<TextView>(R.id.description).text = progress.documentName
                    } else if (state.state == DocumentUploadViewModel.UploadState.FINISHED) {
                        // A finished upload hides the row and reloads from scratch, scrolled to
                        // the top.
                        item.hide()
                        refreshDocuments(resetData = true, scrollTop = true)
                    } else if (state.state == DocumentUploadViewModel.UploadState.ERROR) {
                        // An error hides the row without refreshing.
                        item.hide()
                    }
                }
                .addTo(disposables)
    }

    private fun onFilterStateChanged(state: FilterDocumentPresenter.FilterDocumentViewState) {
        // Only a LoadedState pushes categories and date bounds to the list; other filter states
        // are ignored.
        if (state is FilterDocumentPresenter.FilterDocumentViewState.LoadedState) {
            documentListViewModel.setFilter(state.categoryList, state.fromDate, state.untilDate, state.minDate, state.maxDate)
        }
    }

    private fun onDocumentClicked(doc: DocumentItem, bitmap: Bitmap?) {
        // When isBeingDestroyed() is true the click is dropped, with no navigation and no tracking.
        if (isBeingDestroyed()) {
            return
        }
        openDocumentDetail(doc.profileId, doc.name, doc.id, bitmap)
        AnalyticsTracker.get(applicationContext).track(DocumentOpenEvent(doc.categoryId))
    }

    private fun showPaymentConsent() {
        // Without a context no sheet is shown; confirming the sheet starts the scan.
        val context = controllerContext ?: return
        paymentDialog = PaymentConsentSheet(context) { startScan() }
        paymentDialog?.show()
    }

    private fun startScan() {
        // The assertion throws if the controller has no activity; the result comes back under
        // SCAN_REQUEST_CODE.
        val intent = ScanActivity.createIntent(activity!!)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, SCAN_REQUEST_CODE)
    }

    private fun onUploadFinished(isLongWait: Boolean) {
        // A long wait shows a non-cancelable alert whose OK leads to the upload confirmation;
        // otherwise the confirmation shows at once.
        if (isLongWait) {
            longWaitDialog?.dismiss()
            longWaitDialog = AlertDialogBuilder(activity!!)
                    .setTitle(R.string.Alert_Upload_LongWaitingTime_Title)
                    .setMessage(R.string.Alert_Upload_LongWaitingTime_Message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> showUploadConfirmation() }
                    .setCancelable(false)
                    .show()
        } else {
            showUploadConfirmation()
        }
    }

    private fun showInfoDialog(@StringRes messageRes: Int) {
        // Returns silently when there is no activity.
        val activity = activity ?: return
        activeAlertDialog?.dismiss()
        activeAlertDialog = AlertDialogBuilder(activity)
                .setMessage(messageRes)
                .setPositiveButton(R.string.App_OK, null)
                .show()
    }

    private fun showUploadInitializationFailed() {
        val context = controllerContext
        longWaitDialog?.dismiss()
        // Reuses longWaitDialog, replacing any long-wait alert; the assertion throws without a
        // context.
        longWaitDialog = AlertDialogBuilder(context!!)
                .setMessage(R.string.Documents_Upload_InitializationFailed)
                .setPositiveButton(R.string.App_Close, null)
                .show()
    }

    private fun showUploadConfirmation() {
        // A new launcher is created for each confirmation.
        UploadFlowLauncher().showUploadSuccess(this)
    }

    companion object {

        /**
         * Each request code selects one of the listeners registered in init.
         */
        const val SCAN_REQUEST_CODE = 901106

        const val FILE_REQUEST_CODE = 901107

        /**
         * Delay in milliseconds before swipe actions are bound after new documents arrive.
         */
        const val DELAY_MS = 500L

        // Positions of the onboarding hints in the hint queue
        private const val HINT_POSITION_CTA = 0
        private const val HINT_POSITION_FILTER = 1

        /**
         * Args key read by createMasterView for the filtered document ids.
         */
        private const val EXTRA_DOCUMENT_IDS = "extra_document_ids"
    }

}
