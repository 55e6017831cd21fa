/*
 * Hosts the import flow inside a child router: it either starts the camera or imports the files
 * passed in its args, checks each file's size, then hands each URI to ScanHandler.importFile off
 * the main thread. An InMemoryPage result leads to PreviewFragment, while a PageWrapper is added
 * as a page and leads to GalleryController. A multi-file import saves or adds every page before
 * showing the gallery. While work runs, a progress scrim is shown and back presses are swallowed.
 * Public methods pass events on to ScanHandler or to the registered ScanCallback, and every Rx
 * subscription sits in one CompositeDisposable that is cleared when the view is destroyed.
 */
package de.quaneza.scanlib

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.system.ErrnoException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.quaneza.scanlib.imaging.logMessage
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.scanlib.ScanHandler.InMemoryPage
import de.quaneza.scanlib.ScanHandler.PageWrapper
import de.quaneza.scanlib.camera.CameraFragment
import de.quaneza.scanlib.screens.CropFragment
import de.quaneza.scanlib.screens.PreviewFragment
import de.quaneza.scanlib.pagegallery.GalleryController
import de.quaneza.scanlib.preview.GalleryPreviewFragment
import de.quaneza.scanlib.imaging.Permissions
import de.quaneza.scanlib.util.getSize
import de.quaneza.scanlib.imaging.requireContext
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Reads INITIAL_FILES_KEY from args when the child router has no root yet.
 */
internal class ImportController(args: Bundle? = null) : Controller(args) {

    /**
     * Router for the child screens inside container; every navigation call goes through it, so
     * onCreateView must set it before any public navigation method runs.
     */
    private lateinit var containerRouter: Router
    private lateinit var container: ViewGroup
    private lateinit var progressScrim: View
    private var confirmDialog: Dialog? = null
    /**
     * Mirrors the scrim's visibility, and handleBack() swallows back presses while it is true.
     */
    private var isProgressShowing: Boolean = false
    /**
     * Code of the last picker launch, or -1 until one is launched; it is kept in the view state so
     * onActivityResult can still match the result after the view is recreated.
     */
    private var pickerRequestCode: Int = -1

    /**
     * Last status passed to setScreenName, replayed to a listener registered later.
     */
    private var screenName: ScanSource? = null

    private var listener: ScanCallback? = null

    private var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Turns repeated onIdSelected calls into a stream that onCreateView debounces.
     */
    private val idSubject = PublishSubject.create<String>()
    private val refreshSubject = PublishSubject.create<Unit>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val root = inflater.inflate(R.layout.controller_import, container, false)
        this.container = root.findViewById(R.id.container)
        progressScrim = root.findViewById(R.id.progressScrim)

        // The router is filled only when it has no root, so a restored back stack is kept rather
        // than reset, and initial files are not imported again.
        containerRouter = getChildRouter(this.container)
        if (!containerRouter.hasRootController()) {
            loadInitialFiles()
        }

        // Debounced so that rapidly repeated events are handled only once
        disposables.add(idSubject
            .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe { id -> addController(GalleryPreviewFragment(imageId = id)) })

        // A burst of notifyRefresh calls opens the picker once, 500 ms after the last call.
        disposables.add(refreshSubject
            .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe { launchFilePicker() })


        return root
    }

    override fun onDestroyView(view: View) {
        // clear() disposes the debounced streams and any running import but leaves the container
        // reusable, so onCreateView can add new subscriptions when the view is recreated.
        disposables.clear()
        confirmDialog?.dismiss()
        confirmDialog = null
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        outState.putInt("state_picker_request_code", pickerRequestCode)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        pickerRequestCode = savedViewState.getInt("state_picker_request_code", -1)
    }

    /**
     * With addToBackstack the same handler animates both push and pop; without it the transaction
     * keeps the router's default handlers.
     */
    private fun addController(
        controller: Controller,
        addToBackstack: Boolean = true,
        changeHandler: ControllerChangeHandler = ScanConfig.resultHandler
    ) {
        val transaction = RouterTransaction.with(controller)
        if (addToBackstack) {
            transaction.pushChangeHandler(changeHandler)
            transaction.popChangeHandler(changeHandler)
        }
        containerRouter.pushController(transaction)
    }

    fun onStorageDenied() {
        listener?.onErrorReported(ScanError.PERMISSION_DENIED_STORAGE)
    }

    fun setScreenName(screenName: ScanSource) {
        this.screenName = screenName
        listener?.onStatusChanged(screenName)
    }

    fun showProgress() = setProgressVisible(true)
    fun hideProgress() = setProgressVisible(false)

    /**
     * Discards the in-memory files and replaces the whole back stack with a fresh CameraFragment
     * as root.
     */
    fun onReset() {
        setProgressVisible(false)
        ScanHandler.get(requireContext()).deleteInMemoryFiles()
        containerRouter.setRoot(RouterTransaction.with(CameraFragment()))
    }

    fun clearHandler() {
        ScanHandler.get(requireContext()).rotateInMemoryPage()
    }

    fun onRecommendation(type: String, reported: Boolean) {
        listener?.onImportFinished(type, reported)
    }

    fun onIdSelected(id: String) {
        idSubject.onNext(id)
    }

    fun notifyRefresh() {
        refreshSubject.onNext(Unit)
    }

    fun onCameraPermissionDenied() {
        listener?.onErrorReported(ScanError.PERMISSION_DENIED_CAMERA)
    }

    fun onSizeChanged(oldSize: Int, newSize: Int) {
        unlockOrientation()
        listener?.onPageMoved(oldSize, newSize)
    }

    /**
     * The polygon is handed to ScanHandler before PreviewFragment is pushed.
     */
    fun onPolygonSelected(polygon: List<PointF>) {
        ScanHandler.get(requireContext()).updatePolygon(polygon)
        addController(PreviewFragment())
    }

    /**
     * A plain back press with pages stored fades to the gallery; a cancel, or a back press with no
     * pages, asks for confirmation, and confirming calls cancelScan. The method does nothing once
     * the controller is being destroyed.
     */
    fun handleBack(isFromCancel: Boolean) {
        if (isBeingDestroyed) return
        val scanHandler = ScanHandler.get(requireContext())
        if (!isFromCancel && scanHandler.hasPages()) {
            addController(
                GalleryController(),
                changeHandler = FadeChangeHandler()
            )
        } else {
            // An earlier dialog is dismissed first, so repeated calls leave one dialog open and
            // confirmDialog holds the visible one.
            confirmDialog?.dismiss()
            confirmDialog = ScanConfig.getDialogFactory()
                .setMessage(R.string.cancel_scan_message)
                .setPositiveButton(R.string.cancel_scan_positive) { _, _ ->
                    cancelScan()
                }
                .setNegativeButton(R.string.cancel_scan_negative) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    fun navigateBack() {
        handleBack(false)
    }

    /**
     * Returning true while the scrim shows consumes the press; otherwise Conductor's default
     * handling decides.
     */
    override fun handleBack(): Boolean {
        if (isProgressShowing) {
            return true
        }
        return super.handleBack()
    }

    /**
     * Replays the current screenName so a listener set after setScreenName still receives it.
     */
    fun setListener(listener: ScanCallback) {
        this.listener = listener
        screenName?.let { listener.onStatusChanged(it) }
    }

    /**
     * Commits the stored pages before reporting onDismissed.
     */
    private fun cancelScan() {
        unlockOrientation()
        ScanHandler.get(requireContext()).commitPages()
        listener?.onDismissed()
    }

    private fun handlePageWrapper(item: PageWrapper) {
        setProgressVisible(false)
        ScanHandler.get(requireContext()).addPage(item)
        addController(GalleryController())
    }

    fun onInMemoryPage(item: InMemoryPage) {
        setProgressVisible(false)
        val handler = ScanHandler.get(requireContext())
        handler.setInMemoryPage(item)
        addController(PreviewFragment())
    }

    /**
     * Returns without importing if storage permission is not yet held; the request uses
     * PERMISSION_REQUEST_CODE, and on grant onRequestPermissionsResult runs loadInitialFiles
     * again. One URI goes to importSingleUri, two or more to importUriList.
     */
    private fun handleSelectedFiles(uris: ArrayList<Uri>) {
        if (!hasStoragePermission(PERMISSION_REQUEST_CODE)) return

        if (uris.size == 1) {
            val file = uris.first()
            importSingleUri(file, false)
        } else {
            importUriList(uris, false)
        }
    }

    fun lockPortrait() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun unlockOrientation() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * When the size lookup fails with a file-not-found, errno, IO or security error, the scrim is
     * hidden, IMPORT_FILE_NOT_FOUND is reported and false is returned; any other exception is
     * rethrown to the caller.
     */
    private fun validateFile(context: Context, uri: Uri): Boolean {
        val fileSize = try {
            uri.getSize(context)
        } catch (error: Exception) {
            when (error) {
                is FileNotFoundException,
                is ErrnoException,
                is IOException,
                is SecurityException -> {
                    setProgressVisible(false)
                    listener?.onErrorReported(ScanError.IMPORT_FILE_NOT_FOUND)
                    logMessage(throwable = error)
                    return false
                }
                else -> throw error
            }
        }

        return when {
            // The bound is inclusive: 16,777,216 bytes is rejected, while 16,777,215 passes.
            fileSize >= MAX_FILE_SIZE_BYTES -> {
                listener?.onErrorReported(ScanError.IMPORT_MAX_FILE_SIZE)
                false
            }
            // A size of zero or below is reported as IMPORT_GENERAL rather than as a missing file.
            fileSize <= 0 -> {
                listener?.onErrorReported(ScanError.IMPORT_GENERAL)
                logMessage("file has zero size")
                false
            }
            else -> true
        }
    }

    /**
     * Does nothing if the controller is detached from an activity. The scrim is shown before
     * validation and hidden again if the file is rejected.
     */
    private fun importSingleUri(uri: Uri, isFromGallery: Boolean) {
        val context = activity ?: return
        setProgressVisible(true)
        if (!validateFile(context, uri)) {
            setProgressVisible(false)
            return
        }
        // The import is subscribed on the IO scheduler, and its result is delayed by 200 ms and
        // delivered on the main thread; any error hides the scrim and reports IMPORT_GENERAL.
        disposables.add(ScanHandler.get(context).importFile(uri, isFromGallery)
            .delay(200, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ item ->
                if (isBeingDestroyed) return@subscribe
                // A result that arrives while the controller is being destroyed is dropped above.
                // Otherwise the result's type picks the next screen.
                when (item) {
                    is InMemoryPage -> onInMemoryPage(item)
                    is PageWrapper -> handlePageWrapper(item)
                }
            }, { error ->
                setProgressVisible(false)
                listener?.onErrorReported(ScanError.IMPORT_GENERAL)
                logMessage(throwable = error)
            }))
    }

    /**
     * flatMapSingle subscribes to each import without waiting for the one before, so results may
     * arrive out of URI order. concatMapCompletable then handles them one at a time: an
     * InMemoryPage is saved and a PageWrapper is added. The first error ends the chain, and pages
     * handled before it stay stored.
     */
    private fun importUris(
        context: Context,
        uris: List<Uri>,
        isFromGallery: Boolean
    ) {
        disposables.add(Observable.fromIterable(uris)
            .flatMapSingle { uri -> ScanHandler.get(context).importFile(uri, isFromGallery) }
            .concatMapCompletable { item ->
                when (item) {
                    is InMemoryPage -> ScanHandler.get(requireContext()).saveInMemoryPage(item)
                    is PageWrapper -> {
                        ScanHandler.get(requireContext()).addPage(item)
                        Completable.complete()
                    }
                    else -> Completable.complete()
                }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Completion shows the gallery only if the controller is not being destroyed.
                if (!isBeingDestroyed) {
                    setProgressVisible(false)
                    addController(GalleryController())
                }
            }, { error ->
                setProgressVisible(false)
                listener?.onErrorReported(ScanError.IMPORT_GENERAL)
                logMessage(throwable = error)
            }))
    }

    /**
     * Every URI is validated before any is imported, and the first rejection ends the batch. For
     * example, with three URIs where the second is 20 MiB, IMPORT_MAX_FILE_SIZE is reported and
     * none of the three is imported.
     */
    private fun importUriList(uris: List<Uri>, isFromGallery: Boolean) {
        val context = activity ?: return
        setProgressVisible(true)

        if (uris.isEmpty()) return
        uris.forEach { uri ->
            if (!validateFile(context, uri)) {
                setProgressVisible(false)
                return
            }
        }

        importUris(context, uris, isFromGallery)
    }

    /**
     * Keeps the scrim and isProgressShowing in step, so the back blocking always matches what the
     * user sees.
     */
    private fun setProgressVisible(visible: Boolean) {
        progressScrim.visibility = if (visible) View.VISIBLE else View.GONE
        isProgressShowing = visible
    }

    fun openAdjust() {
        addController(CropFragment())
    }

    /**
     * setRoot replaces the whole back stack, not just the top screen.
     */
    fun openCamera() {
        containerRouter.setRoot(RouterTransaction.with(CameraFragment()))
    }

    /**
     * Saves the current in-memory page and then pushes the gallery; a failure hides the scrim and
     * reports IMPORT_GENERAL.
     */
    fun saveAll() {
        setProgressVisible(true)
        disposables.add(
            ScanHandler.get(requireContext())
                .saveCurrentInMemoryPage()
                .subscribe({
                    setProgressVisible(false)
                    addController(GalleryController())
                }, { error ->
                    setProgressVisible(false)
                    listener?.onErrorReported(ScanError.IMPORT_GENERAL)
                    logMessage(throwable = error)
                }))
    }

    /**
     * Only the result matching pickerRequestCode is handled. onPageRemoved gets that code whatever
     * the outcome, pairing with onPageAdded in launchFilePicker, and a URI is imported, marked as
     * from the gallery, only when the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            pickerRequestCode -> {
                listener?.onPageRemoved(requestCode)
                val uri = data?.data
                if (uri != null && resultCode == Activity.RESULT_OK) {
                    importSingleUri(uri, true)
                }
            }
        }
    }

    /**
     * A grant reruns loadInitialFiles; a denial reports PERMISSION_DENIED_STORAGE.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (Permissions.isGranted(grantResults)) {
                    loadInitialFiles()
                } else {
                    onStorageDenied()
                }
            }
        }
    }

    /**
     * Asks for one openable document; the wildcard type is narrowed by EXTRA_MIME_TYPES from
     * ScanConfig.allowedTypes.
     */
    private fun launchFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        with(intent) {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, ScanConfig.allowedTypes)

            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        // Each launch draws a new code from 0 up to, but not including, PICKER_REQUEST_CODE_RANGE,
        // seeded from the clock. It is stored so that onActivityResult and the saved view state
        // can match it.
        pickerRequestCode = Random(System.currentTimeMillis()).nextInt(PICKER_REQUEST_CODE_RANGE)
        listener?.onPageAdded(pickerRequestCode)
        startActivityForResult(intent, pickerRequestCode)
    }

    /**
     * The request code given here comes back in onRequestPermissionsResult.
     */
    private fun hasStoragePermission(requestCode: Int): Boolean {
        return Permissions.requestPermission(
            requireContext(),
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            requestCode
        )
    }

    /**
     * A missing or empty list starts the camera as root; otherwise the listed files are imported.
     */
    private fun loadInitialFiles() {
        val initialFiles = args.getParcelableArrayList<Uri>(INITIAL_FILES_KEY)
        if (initialFiles.isNullOrEmpty()) {
            containerRouter.setRoot(RouterTransaction.with(CameraFragment()))
        } else {
            handleSelectedFiles(initialFiles)
        }
    }

    companion object {
        const val INITIAL_FILES_KEY = "initial_files"
        private const val PERMISSION_REQUEST_CODE = 3
        private const val PICKER_REQUEST_CODE_RANGE = 5964
        const val MAX_SELECTED_FILES = 16
        /**
         * 16 × 1024 × 1024 = 16,777,216 bytes, and validateFile rejects sizes at or above this.
         */
        private const val MAX_FILE_SIZE_BYTES = 16L * 1024 * 1024
    }
}
