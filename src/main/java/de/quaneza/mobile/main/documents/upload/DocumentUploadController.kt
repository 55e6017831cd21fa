package de.quaneza.mobile.main.documents.upload

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.data.common.IDocumentMetadata
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentOcrConditionEvent
import de.quaneza.mobile.data.documents.ScanViewModel
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.profile.selector.ProfileSelectorSheet
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.deeplinks.util.clearLightStatusBar
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.isPreferDarkStatusBarIcons
import de.quaneza.mobile.deeplinks.util.setLightStatusBar
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.navigateTo
import de.quaneza.mobile.widget.BottomSheetController
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.scanlib.ImportController
import de.quaneza.scanlib.ScanCallback
import de.quaneza.scanlib.ScanConfig
import de.quaneza.scanlib.ScanError
import de.quaneza.scanlib.ScanSource
import java.lang.ref.WeakReference

/**
 * Runs the document scan flow and hands the scanned document over for upload.
 *
 * The flow logic lives in [ScanViewModel]; this controller reacts to its states and screen events.
 * It communicates with the scan library's [ImportController] through [ScanCallback].
 *
 * This controller is responsible for the following actions:
 * - Creating and controlling dialogs (cancel dialog, errors, etc);
 * - Navigating between the scan pages;
 * - Changing status bar colors;
 * - Starting the upload with [PageUploadAction] in [finishWithUpload].
 *
 * When an upload is started it sets [Activity.RESULT_OK] with the upload data on the hosting activity;
 * when the flow is dismissed it sets [Activity.RESULT_CANCELED].
 */
class DocumentUploadController(
    args: Bundle? = null,
) : ViewModelController(args,
    R.layout.scan_controller), ScanCallback {

    /**
     * Constructs start arguments for [DocumentUploadController]
     *
     * @param profileId profile for upload.
     * @param docName document name passed to the scan library.
     * @param useNormalFlow whether the normal scan flow is used.
     * @param todoId todo id associated with document upload.
     * @param uris shared files to import.
     */
    constructor(
        profileId: String? = null,
        docName: String,
        useNormalFlow: Boolean = true,
        todoId: String? = null,
        uris: ArrayList<Uri>
    ) : this(
        buildArguments(
            profileId = profileId,
            docName = docName,
            useNormalFlow = useNormalFlow,
            todoId = todoId,
            uris = uris,
        )
    )

    companion object {
        private const val EXTRA_DOC_NAME_KEY = "extra_doc_name"
        private const val EXTRA_SHARED_FILES_KEY = "extra_shared_files"

        // Tag of the import page, used to find it again in the child router.
        private const val GALLERO_TAG = "gallero_tag"

        private const val EXTRA_CONTAINER_VISIBILITY_KEY = "extra_container_visibility"
        private const val EXTRA_SCAN_FLOW_TYPE_KEY = "extra_scan_normal_flow"
        private const val EXTRA_SCAN_PROFILE_ID_KEY = "extra_scan_profile_id"
        private const val EXTRA_TODO_ID_KEY = "extra_todo_id"

        /**
         * Builds the arguments bundle.
         */
        private fun buildArguments(
            profileId: String?,
            docName: String,
            useNormalFlow: Boolean,
            todoId: String?,
            uris: ArrayList<Uri>
        ): Bundle {
            return BundleBuilder()
                .putString(EXTRA_DOC_NAME_KEY, docName)
                .putBoolean(EXTRA_SCAN_FLOW_TYPE_KEY, useNormalFlow)
                .putParcelableArrayList(EXTRA_SHARED_FILES_KEY, uris)
                .also { todoId?.let { id -> it.putString(EXTRA_TODO_ID_KEY, id) } }
                .also { profileId?.let { id -> it.putString(EXTRA_SCAN_PROFILE_ID_KEY, id) } }
                .getBundle()
        }
    }

    // Fields

    private lateinit var pageContainer: ViewGroup
    private lateinit var scanProgressBar: ProgressBar
    private lateinit var errorMessage: MessageView

    private lateinit var mainRouter: Router

    // Tracking

    private val customTitle: String? = null

    // Dialogs
    private var activeDialog: Dialog? = null

    private var profilePickerDialog: TrackedBottomSheetDialog? = null

    private var ibanMissingDialog: TrackedBottomSheetDialog? = null

    // state
    private var uploadDisposable: io.reactivex.disposables.Disposable? = null

    // reactive state container
    private val viewModel: ScanViewModel by lazy {
        // Built on first use. The profile id is null when it was not passed, and the flow type
        // falls back to the normal flow when the key is absent.
        val profileId = args!!.getString(EXTRA_SCAN_PROFILE_ID_KEY)
        val normalFlow = args.getBoolean(EXTRA_SCAN_FLOW_TYPE_KEY, true)
        ServiceLocator3.scanViewModel(profileId, normalFlow)
    }

    // Observables

    /**
     * Observes the state of the ScanViewModel
     */
    private fun observeScanState() {
        viewModel.stateStream.subscribe { state ->
            onScanState(state)
        }.addTo(destroyViewDisposables)
    }

    /**
     * Handles the state of the ScanViewModel
     *
     * @param state state received from ScanViewModel
     */
    private fun onScanState(state: ScanViewModel.State) {
        // The progress bar shows only in the Unset state. The error message shows only for Pending
        // and is hidden for every other state.
        scanProgressBar.setVisible(state is ScanViewModel.State.Unset)
        when (state) {
            is ScanViewModel.State.Pending -> {
                errorMessage.showMessageRes(R.string.App_Error)
            }
            else -> {
                errorMessage.collapse()
            }
        }
    }

    /**
     * Observes the screen events of the ScanViewModel
     * Every screen event is paired with current upload configuration and required profile id (can be null)
     */
    private fun observeScreenEvents() {
        viewModel.transitionStream.subscribe { eventDescriptor ->
            handleScreenEvent(eventDescriptor)
        }.addTo(destroyViewDisposables)
    }

    /**
     * Handles screen events from ScanViewModel. This is the central place for handling navigation events
     * and their semantics in the upload flow.
     *
     * @param eventDescriptor descriptor for screen event
     */
    private fun handleScreenEvent(eventDescriptor: ScanViewModel.TransitionResult) {
        val step = eventDescriptor.state
        val uploadDescriptor = eventDescriptor.uploadDescriptor
        val profileId = eventDescriptor.profileId

        // Steps not listed here are ignored.
        when (step) {
            ScanViewModel.ScanStep.ONBOARD -> {
                navigateTo(ScanOnboardingController())
            }
            ScanViewModel.ScanStep.PICK_PROFILE -> {
                showProfilePicker(profileId)
            }
            ScanViewModel.ScanStep.IBAN_MISSING -> {
                showIbanMissingDialog()
            }
            ScanViewModel.ScanStep.ERROR_UPLOAD_DISABLED -> {
                showUploadDisabledDialog()
            }
            ScanViewModel.ScanStep.CONFIRM_PCP -> {
                PrimaryDoctorConfirmDialog(
                    context = controllerContext!!,
                    confirmListener = { setPcpConsent(it) }
                ).show()
            }
            ScanViewModel.ScanStep.CONFIRM_TRANSFER_CONSENT -> {
                PaymentConfirmDialog(
                    context = controllerContext!!,
                    confirmListener = { setTransferConsent(it) }
                ).show()
            }
            ScanViewModel.ScanStep.SCAN_DOCUMENT -> {
                val uris = args.getParcelableArrayList<Uri>(EXTRA_SHARED_FILES_KEY)
                startScanFlow(uris)
            }
            ScanViewModel.ScanStep.SHOW_OPEN_TODOS_OPTION -> showOpenTodosDialog(profileId)
            ScanViewModel.ScanStep.UPLOAD -> finishWithUpload(profileId, uploadDescriptor, eventDescriptor.additionalScanInfo)
            ScanViewModel.ScanStep.CANCEL_SCAN_FLOW -> showCancelConfirmation()
            ScanViewModel.ScanStep.TERMINATE_SCAN_FLOW -> finishWithResult(false)
            ScanViewModel.ScanStep.TERMINATE_SCAN_FLOW_OPEN_TODOS -> finishWithResult(
                true,
                Intent()
                    .putExtra("document_scan_canceled_todo", eventDescriptor.todoId)
                    .putExtra("document_profile_id", eventDescriptor.profileId)
            )
            else -> {}
        }
    }

    /* Input controls and their dialogs */

    // Primary doctor confirm dialog events

    private fun setPcpConsent(confirmPcp: Boolean) {
        viewModel.setPcpConfirmed(confirmPcp)
    }

    // Payment confirmation events

    private fun setTransferConsent(confirmTransfer: Boolean) {
        viewModel.setTransferConsent(confirmTransfer)
    }

    // View / dialog lifecycle handling

    // Ends the flow on dismiss if shared files were given and the scan library is not active
    private fun createDismissListener(): OnDismissListener? {
        // Without a controller context no listener is made, and the error dialog then closes
        // without ending the flow.
        val context: Context = controllerContext ?: return null

        // The check runs when the dialog is dismissed, not when it is built. The flow ends only if
        // shared files were passed and the scan controller is no longer active; otherwise
        // dismissing leaves the flow open.
        return OnDismissListener {
            val scanController = ScanConfig.createScanner(context)
            val hasSharedFiles = hasSharedFiles()
            val isActive = scanController.isActive()
            if (hasSharedFiles && !isActive) {
                onDismissed()
            }
        }
    }

    private fun hasSharedFiles(): Boolean {
        val uris = args.getParcelableArrayList<Uri>(EXTRA_SHARED_FILES_KEY)
        // The list is always written by buildArguments, so for controllers built through the
        // secondary constructor this throws only if the key is absent; an empty list counts as no
        // shared files.
        return uris!!.isNotEmpty()
    }

    // User chose to cancel the scan
    private fun onCancelConfirmed(dialog: DialogInterface, which: Int) {
        onDismissed()
    }

    /**
     * The metadata is registered with ScanConfig.setMetadata, not held by this controller.
     */
    private fun setDocumentMetadata(docName: String) {
        DocumentMetadata(docName).let {
            ScanConfig.setMetadata(it)
        }
    }

    // Finish handling

    /**
     * Finishes the hosting activity and disposes a pending upload start.
     *
     * @param cancel if true, the activity result is set to canceled with [intent].
     */
    private fun finishWithResult(cancel: Boolean, intent: Intent? = null) {
        // Only a cancel sets a result here; with false, any result set earlier stays, so the
        // RESULT_OK from finishWithUpload survives the finish that follows the upload start.
        if (cancel) {
            activity?.setResult(Activity.RESULT_CANCELED, intent)
        }

        activity?.finish()
        uploadDisposable?.dispose()
    }

    // Scan flow handling

    // Change current page
    private fun navigateTo(controller: Controller, tag: String? = null) {
        pageContainer.show()
        mainRouter.setRoot(
            RouterTransaction.with(controller)
                .tag(tag)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
        )
    }

    // Error message dialog
    private fun showErrorDialog(
        messageResId: Int,
        message: String?,
        buttonResId: Int,
        listener: OnDismissListener?,
    ) {
        val context = activity ?: return

        // Only one alert is kept at a time. Dismissing the previous one runs its dismiss listener,
        // which for import errors and the upload-disabled dialog can end the flow.
        activeDialog?.dismiss()
        activeDialog = AlertDialogBuilder(ContextThemeWrapper(
            context,
            R.style.Theme_Quaneza_Light)
        )
            .also { builder -> message?.let { builder.setMessage(it) } ?: builder.setMessage(messageResId) }
            .setPositiveButton(buttonResId, null)
            .setOnDismissListener(listener)
            .show()
    }

    // Document flow dialogs

    private fun showIbanMissingDialog() {
        // Prevents a second IBAN sheet while one is shown. The field is reset in onIbanDismissed,
        // so a later step can show it again.
        if (ibanMissingDialog != null) return

        val context = activity!!
        ibanMissingDialog = BottomSheetController(
            context,
            controllerRef = WeakReference(RequestIbanController()
                .also { controller -> controller.listener = RequestIbanController.Listener { onIbanSetupRequested() }
            })
        )
            .apply {
                // Cancelling ends the flow with a canceled result. Any dismissal, including one
                // after a cancel, clears the field.
                setOnCancelListener(::onIbanCancel)
                setOwnerActivity(context)
                setOnDismissListener(::onIbanDismissed)
                show()
            }
    }

    // Linked iban dialog action events

    private fun onIbanSetupRequested() {
        // Choosing IBAN setup cancels the scan in the view model rather than finishing here.
        ibanMissingDialog?.dismiss()
        viewModel.cancelScan()
    }

    // Dialog events

    private fun onIbanCancel(dialog: DialogInterface) {
        onDismissed();
    }

    private fun onIbanDismissed(dialog: DialogInterface) {
        ibanMissingDialog = null
    }

    private fun showProfilePicker(profileId: String?) {
        val context = activity ?: return
        // Same single-instance guard as the IBAN sheet; the field is cleared on dismissal.
        if (profilePickerDialog != null) return

        profilePickerDialog = ProfileSelectorSheet(
            context = context,
            title = R.string.Profile_SwitchUserProfile_Upload,
            profileId = profileId,
            listener = ::onProfilePicked
        ).apply {
            setOnCancelListener(::onProfilePickerCancel)
            setOnDismissListener(::onProfilePickerDismissed)
            show()
        }
    }

    // Linked pickers' dialogs events

    // Profile picker

    private fun onProfilePickerCancel(dialog: DialogInterface) {
        viewModel.showOpenTodos()
    }

    private fun onProfilePickerDismissed(dialog: DialogInterface) {
        profilePickerDialog = null
    }

    private fun onProfilePicked(profile: Profile) {
        viewModel.selectProfile(profile)
    }

    // Open todos bottom sheet

    private fun showOpenTodosDialog(profileId: String) {
        val context = controllerContext!!

        ScanTodoSheet(context, profileId, object : TodoSelectionListener {
            override fun onTodoSelected(todoId: String?) {
                viewModel.setIban(todoId)
            }

            override fun onDocumentSelected() {
                viewModel.showError()
            }
        })
            .apply {
                setOnCancelListener(::onOpenTodosCancel)
                show()
            }
    }

    private fun onOpenTodosCancel(dialog: DialogInterface) {
        viewModel.terminateFlow()
    }

    // Upload-related actions

    // Errors and early termination

    // Upload disabled dialog
    private fun showUploadDisabledDialog() {
        val context: Context = activity ?: return

        activeDialog?.dismiss()
        activeDialog = AlertDialogBuilder(ContextThemeWrapper(
            context,
            R.style.Theme_Quaneza_Light)
        )
            .setMessage(R.string.Documents_UploadDisabledMessage)
            .setPositiveButton(R.string.App_OK, null)
            .setOnDismissListener(::onUploadDisabledOk)
            .show()
    }

    private fun onUploadDisabledOk(dialog: DialogInterface) {
        // Any dismissal, including the OK button, finishes the flow with a canceled result.
        finishWithResult(true)
    }

    private fun startScanFlow(files: ArrayList<Uri>?) {
        val context = activity ?: return

        // Nothing is pushed while the activity is finishing, so no scan page is opened on a
        // closing screen.
        if (!context.isFinishing) {
            val arguments =
                BundleBuilder().putParcelableArrayList("initial_files", files)
                    .getBundle()
            val scanController = ImportController(arguments)
            // The listener is set before the page is pushed, so its callbacks reach this
            // controller.
            scanController.setListener(this)
            if (!mainRouter.hasRootController()) {
                // Both branches push the import page under GALLERO_TAG, so onViewCreated can find
                // it again after a view recreation.
                navigateTo(scanController, GALLERO_TAG)
            } else {
                mainRouter.pushController(
                    RouterTransaction.with(scanController)
                        .tag(GALLERO_TAG)
                        .pushChangeHandler(FadeChangeHandler())
                        .popChangeHandler(FadeChangeHandler())
                )
            }
        }
    }

    // Upload action

    /**
     * Finishes the controller for caller and starts the background upload task
     *
     * @param profileId id of profile that was picked for upload
     * @param uploadDescriptor upload flow descriptor
     * @param additionalScanInfo additional information about the scan
     */
    private fun finishWithUpload(profileId: String, uploadDescriptor: ScanViewModel.UploadDescriptor, additionalScanInfo: ScanViewModel.AdditionalScanInfo?) {
        val intent = Intent().apply {
            putExtra("result_document_upload_descriptor", uploadDescriptor)
            putExtra("result_document_additional_scan_info", additionalScanInfo)
            putExtra("document_profile_id", profileId)
        }
        args.getString(EXTRA_TODO_ID_KEY)?.let {
            intent.putExtra("result_document_upload_todo_id", it)
        }
        // RESULT_OK is set before any finish call so that finishWithResult(false) later leaves it
        // in place.
        activity?.setResult(Activity.RESULT_OK, intent)

        // With shared files, the activity finishes only once the upload action reports back
        // through onUploadStarted; without them it finishes at once.
        if (hasSharedFiles()) {
            val context = controllerContext!!
            uploadDisposable = PageUploadAction(
                accessor = ScanConfig.createScanner(context),
                uploadInteractor = ServiceLocator2.providePaymentsInteractor(),
                uploadDescriptor = uploadDescriptor,
                profileId = profileId,
                context = context
            )
                .sync()
                .subscribe {
                    onUploadStarted(context)
                }
        } else {
            finishWithResult(false)
        }
    }

    private fun onUploadStarted(context: Context) {
        Toast.makeText(context, R.string.Documents_Upload_Start, Toast.LENGTH_SHORT).show()
        finishWithResult(false)
    }

    // Controller lifecycle

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // Extract action state
        val docName = args.getString(EXTRA_DOC_NAME_KEY)
        // The name is registered again after restore; a missing name is skipped here, while
        // onViewCreated requires it.
        docName?.let { setDocumentMetadata(it) }
        // Container visibility
        pageContainer.setVisibility(savedViewState.getInt(EXTRA_CONTAINER_VISIBILITY_KEY))
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        outState.putInt(EXTRA_CONTAINER_VISIBILITY_KEY, pageContainer.visibility)
    }

    // Scan library callbacks

    /**
     * Tracks the shown scan screen and adapts the status bar to it.
     *
     * @param screenName screen of the scan flow that is shown
     */
    override fun onStatusChanged(screenName: ScanSource) {
        val context: Context = view?.context ?: return

        val tag = when (screenName) {
            ScanSource.CAMERA -> "scan_camera"
            ScanSource.PICK_PREVIEW -> "scan_edit_preview"
            ScanSource.CROP -> "scan_edit_crop"
            ScanSource.GALLERY -> "scan_gallery"
            ScanSource.GALLERY_PREVIEW -> "scan_gallery_preview"
        }
        navigateTo(tag)

        // Light status bar icons exist only from Android M (API 23). Below it the screen is still
        // tracked, but the bar is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        // Dark status bar icons on all screens except the camera, if the user prefers them
        val lightStatusBar = screenName != ScanSource.CAMERA && context.isPreferDarkStatusBarIcons

        // The camera screen gets a transparent grey bar, and every other screen gets the
        // background color.
        val statusBarColorId = when (screenName) {
            ScanSource.CAMERA -> R.color.transparent_grey
            else -> R.color.background
        }
        val color = ContextCompat.getColor(context, statusBarColorId)
        val window: Window? = activity?.window
        // Without an attached activity there is no window, and the color is not applied.
        window?.setStatusBarColor(color)
        if (!lightStatusBar) {
            activity?.let { it.clearLightStatusBar() }
        } else {
            activity?.let { it.setLightStatusBar() }
        }
    }

    override fun onPageAdded(position: Int) {
        // no-op
    }

    override fun onPageRemoved(position: Int) {
        // no-op
    }

    /**
     * Only page moves update the progress; adding or removing pages does not.
     */
    override fun onPageMoved(fromPosition: Int, toPosition: Int) {
        viewModel.updateProgress(fromPosition, toPosition)
    }

    override fun onErrorReported(errorCode: ScanError) {
        // Without a controller context no error dialog is shown.
        val context = controllerContext ?: return

        when (errorCode) {
            // Permission errors close without a listener, so the flow stays open; import errors
            // use createDismissListener and may end it.
            ScanError.PERMISSION_DENIED_STORAGE -> showErrorDialog(
                messageResId = R.string.Documents_Storage_PermissionDeniedMessage,
                message = null,
                buttonResId = R.string.App_OK,
                listener = null
            )
            ScanError.PERMISSION_DENIED_CAMERA -> showErrorDialog(
                messageResId = R.string.Documents_Camera_PermissionDeniedMessage,
                message = null,
                buttonResId = R.string.App_OK,
                listener = null
            )
            ScanError.IMPORT_FILE_NOT_FOUND -> showErrorDialog(
                messageResId = R.string.Documents_FileNotFoundMessage,
                message = null,
                buttonResId = R.string.App_Cancel,
                listener = createDismissListener()
            )
            // 16 is the value formatted into the limit message. The resource id 0 is unused
            // because a message text is given.
            ScanError.IMPORT_MAX_FILE_SIZE -> showErrorDialog(
                messageResId = 0,
                message = context.getString(R.string.Documents_UploadLimitMessage, 16),
                buttonResId = R.string.App_Cancel,
                listener = createDismissListener()
            )
            ScanError.IMPORT_GENERAL -> showErrorDialog(
                messageResId = R.string.Documents_ErrorImportingFile,
                message = null,
                buttonResId = R.string.App_Cancel,
                listener = createDismissListener()
            )
            else -> {}
        }
    }

    fun showCancelConfirmation() {
        val context: Context = activity ?: return

        activeDialog?.dismiss()
        activeDialog = AlertDialogBuilder(ContextThemeWrapper(
            context,
            R.style.Theme_Quaneza_Light)
        )
            .setMessage(R.string.Scan_Cancel_Message)
            .setPositiveButton(R.string.App_Yes, ::onCancelConfirmed)
            .setNegativeButton(R.string.App_Cancel, null)
            .show()
    }

    override fun onImportFinished(recommendationType: String, isSucceeded: Boolean) {
        AnalyticsTracker.getInstance(activity).logEvent(DocumentOcrConditionEvent(recommendationType, isSucceeded))
    }

    override fun onDismissed() {
        // This path always finishes with RESULT_CANCELED. It is shared by the scan library, the
        // cancel confirmation, the IBAN sheet cancel and the import-error dismiss listener.
        finishWithResult(true)
    }

    fun restartFlow() {
        viewModel.confirmPcp()
    }

    override val trackingName: String? get() {
        return customTitle
    }

    // Controller lifecycle methods

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        // Linking views

        pageContainer = view.findViewById(R.id.pageContainer)
        scanProgressBar = view.findViewById(R.id.pbScan)
        errorMessage = view.findViewById(R.id.pageErrorMessage)

        val docName = args.getString(EXTRA_DOC_NAME_KEY)
        // The document name is required here. Metadata is registered before the router and
        // observers are set up, so the scan library has it when the flow starts.
        setDocumentMetadata(docName!!)

        // Routing

        mainRouter = getChildRouter(pageContainer)

        // Both subscriptions are disposed with the view and set up again with each new view.
        observeScanState()
        observeScreenEvents()

        if (!mainRouter.hasRootController()) {
            viewModel.startScan()
        } else {
            // The page found under GALLERO_TAG gets this controller as its listener again. If no
            // page carries the tag, nothing happens.
            val scanController: ImportController? = mainRouter.getControllerWithTag(GALLERO_TAG) as ImportController?
            scanController?.setListener(this)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Dismissing runs each dialog's dismiss listener. For an import-error or upload-disabled
        // alert that listener can finish the flow.
        activeDialog?.dismiss()
        profilePickerDialog?.dismiss()
        ibanMissingDialog?.dismiss()
    }

    override fun createViewModels(): List<LegacyView> {
        return listOf(viewModel)
    }

    /**
     * Provides the document name to the scan library.
     */
    private class DocumentMetadata(private val name: String) : IDocumentMetadata {

        override val documentName: String get() {
            return name
        }
    }
}
