/*
 * Shows the regulated fees of one checkup in a list and lets the user export or print them as an
 * image. A view model keyed by the checkup id drives the screen through two streams: load states
 * switch between progress, error and list, and transitions trigger export or print. Menu clicks
 * only ask the view model for an action, and the action comes back through the transition stream.
 * Export renders the checkup name above the list into one bitmap, saves it to a temp file, hands
 * that file to shareFile, and copies it to the returned uri in onActivityResult.
 */
package de.quaneza.mobile.healthcheckups

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelLazy
import androidx.print.PrintHelper
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthcheckups.HealthCheckupFeesViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.FileHelper
import de.quaneza.mobile.export.FileBitmapSaver
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.renderToBitmap
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.shareFile
import de.quaneza.mobile.deeplinks.util.textToBitmap
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.data.util.DebugLog
import java.io.File
import java.io.IOException
import io.reactivex.disposables.Disposable

class RegulatedFeesController(args: Bundle? = null) :
    TitledLayoutController(args, R.layout.health_checkups_regulated_fees_controller),
    PopupMenu.OnMenuItemClickListener {

    /**
     * The factory gets the checkup id from the arguments, or an empty string when the id is
     * missing.
     */
    private val viewModel by ViewModelLazy(
        HealthCheckupFeesViewModel::class,
        { viewModelStore },
        { ServiceLocator3.checkupViewModelFactory(this, args?.getString(CHECKUP_ID_ARG) ?: "") }
    )

    /**
     * Packs both values into the argument bundle so they can be read back from args.
     */
    constructor(checkupId: String, checkupName: String) : this(
        BundleBuilder()
            .putString(CHECKUP_ID_ARG, checkupId)
            .putString(CHECKUP_NAME_ARG, checkupName)
            .bundle
    )

    override val trackingName: String = "checkup_regulated_fees"

    private lateinit var feesList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: MessageView
    private lateinit var menuButton: View
    /**
     * Holds the last saved export file between shareFile and onActivityResult, so the result can
     * be copied to the chosen uri.
     */
    private var pendingFile: File? = null

    private val checkupName: String
        get() = args.getString(CHECKUP_NAME_ARG) ?: ""

    /**
     * Both subscriptions go into destroyViewDisposables, so they end with the view and a new view
     * subscribes again.
     */
    private fun bindViewModel() {
        viewModel.stateStream()
            .subscribe(this::handleState)
            .addTo(destroyViewDisposables)
        viewModel.transitionStream()
            .subscribe(this::handleTransition)
            .addTo(destroyViewDisposables)
    }

    private fun handleState(state: HealthCheckupFeesViewModel.FeesState) {
        when (state.state) {
            // A fresh state starts the first load, so opening the screen needs no separate load
            // call.
            HealthCheckupFeesViewModel.LoadState.INITIAL -> retryLoading()
            HealthCheckupFeesViewModel.LoadState.LOADING -> progressBar.show()
            HealthCheckupFeesViewModel.LoadState.SUCCESS -> showFees(state.regulatedFeesInfo)
            // Load errors get a retry button, unlike export errors, which use showError(false).
            HealthCheckupFeesViewModel.LoadState.ERROR -> showError(true)
        }
    }

    private fun handleTransition(action: HealthCheckupFeesViewModel.FeeAction?) {
        when (action) {
            HealthCheckupFeesViewModel.FeeAction.EXPORT -> exportFeesAsPdf()
            // The PRINT action renders the bitmap and passes it to the system print dialog.
            HealthCheckupFeesViewModel.FeeAction.PRINT -> shareFeesImage()
            else -> Unit
        }
    }

    private fun clearToolbar() {
        getOwnerScreen()?.getToolbar()?.clearMenu()
    }

    override fun onAttach(view: View) {
        // The title is set before super.onAttach runs.
        setTitle(checkupName)

        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        // Removes the fees menu button from the shared toolbar so it does not stay on the next
        // screen.
        clearToolbar()
        super.onDetach(view)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Inflating with the toolbar as parent but attachToRoot false gives the button toolbar
        // layout params without adding it. The button is added only after fees load.
        menuButton = inflater.inflate(R.layout.health_checkups_regulated_fees_menu, activity?.findViewById<ViewGroup>(R.id.toolbar), false).apply {
            setOnClickListener(this@RegulatedFeesController::onMenuClicked)
        }
        return super.onCreateView(inflater, container, savedViewState)
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        feesList = view.findViewById(R.id.rvFees)
        progressBar = view.findViewById(R.id.pbFees)
        errorView = view.findViewById(R.id.mvError)
        // Runs after the lateinit views are assigned, because the state handlers use them as soon
        // as the stream emits.
        bindViewModel()
    }

    private fun writeBitmapToPdf(bitmap: Bitmap) {
        val context = controllerContext ?: return
        val name = checkupName
        val dir = FileHelper.getTempDir(context)
        // The file name comes straight from the checkup name. An empty name gives ".pdf".
        val file = File(dir, "$name.pdf")
        // The progress bar is shown on subscribe and hidden in doFinally, so it also hides on
        // failure or disposal.
        FileBitmapSaver(file, bitmap).save()
            .doOnSubscribe { showProgress(it) }
            .doFinally { hideProgress() }
            .subscribe({ onPdfWritten(it) }, { onExportFailed(it) })
            .addTo(destroyViewDisposables)
    }

    //region export PDF

    private fun showProgress(disposeOnDestroyView: Disposable) {
        progressBar.show()
    }

    private fun hideProgress() {
        progressBar.hide()
    }

    private fun onPdfWritten(file: File) {
        pendingFile = file
        shareFile(file, REQUEST_CREATE_FILE)
    }

    private fun onExportFailed(error: Throwable) {
        DebugLog.logException(error)
        showError(false)
    }

    /**
     * Does nothing when the bitmap cannot be rendered.
     */
    private fun exportFeesAsPdf() {
        val bitmap = renderFeesBitmap() ?: return
        return writeBitmapToPdf(bitmap)
    }

    //endregion

    private fun retryLoading() {
        errorView.collapse()
        viewModel.loadFees()
    }

    private fun onMenuClicked(view: View) {
        val popupMenu = PopupMenu(activity!!, view)
        val menu = popupMenu.menu
        popupMenu.setOnMenuItemClickListener(this)
        // show icons on popup menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        popupMenu.menuInflater.inflate(R.menu.health_checkups_fees_menu, menu)
        popupMenu.show()
    }

    private fun shareFeesImage() {
        val bitmap = renderFeesBitmap() ?: return
        // Fit scaling keeps the whole tall bitmap on one page instead of cropping it.
        PrintHelper((activity as BaseActivity).getUnlocalizedContext()!!).apply {
            scaleMode = PrintHelper.SCALE_MODE_FIT
            printBitmap("examplecare - $checkupName", bitmap)
        }
    }

    private fun showFees(fees: List<HealthCheckupFeesViewModel.RegulatedFee>) {
        progressBar.hide()
        errorView.collapse()
        // Every success builds a new adapter from the full list.
        feesList.adapter = RegulatedFeesAdapter(fees)
        // The export and print menu appears only once fees are loaded.
        updateToolbarMenu()
    }

    private fun updateToolbarMenu() {
        getOwnerScreen()?.getToolbar()?.setMenu(menuButton)
    }

    private fun showError(enableRetry: Boolean) {
        progressBar.hide()
        if (enableRetry) {
            errorView.showMessageResWithListener(R.string.App_Error, this::onErrorRetry)
        } else {
            errorView.showMessageRes(R.string.App_Error)
        }
        // Removes the menu on error, so export and print cannot be requested without data.
        clearToolbar()
    }

    private fun onErrorRetry(sender: View) {
        retryLoading()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Collapses any earlier export error before the new request.
        errorView.collapse()
        when (item.itemId) {
            R.id.export -> viewModel.requestExport()
            R.id.print -> viewModel.requestPrint()
        }
        // Returns true for every item, so no other handler receives the click.
        return true
    }

    private fun renderFeesBitmap(): Bitmap? {
        // Returns null if the context, the list render or the title render is missing.
        val c = controllerContext ?: return null
        val list = feesList.renderToBitmap() ?: return null

        val gap = c.resources.getDimensionPixelSize(R.dimen.controller_spacing)
        val nameBitmap = checkupName.textToBitmap(
            color = ContextCompat.getColor(c, R.color.black),
            textSize = c.resources.getDimension(R.dimen.headline_20),
            typeface = ResourcesCompat.getFont(c, R.font.avenir_heavy),
            padding = gap
        ) ?: return null

        // The width is the wider of the two bitmaps and the height is their sum. For example, a
        // 1080x2000 list under a 900x120 title gives 1080x2120.
        val spacedBitmap = Bitmap.createBitmap(
            Math.max(list.width, nameBitmap.width),
            list.height + nameBitmap.height,
            list.config
        )

        val canvas = Canvas(spacedBitmap)
        canvas.drawBitmap(nameBitmap, 0f, 0f, null)
        // The list is drawn just below the title, at y equal to the title's height (120 in the
        // example above).
        canvas.drawBitmap(list, 0f, nameBitmap.height.toFloat(), null)

        return spacedBitmap
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val uri = data?.data
        val tempFile = pendingFile

        // Copies only when this is the export request, a target uri was returned and a saved file
        // is still pending.
        if (requestCode == REQUEST_CREATE_FILE && uri != null && tempFile != null) {
            try {
                FileHelper.copyFileToUri(applicationContext, uri, tempFile)
            } catch (e: IOException) {
                DebugLog.logException(e)
                // A failed copy shows the error without retry, because retry would reload fees
                // rather than repeat the export.
                showError(false)
            }
        }
    }

    private companion object {
        const val CHECKUP_ID_ARG = "checkup_id"
        const val CHECKUP_NAME_ARG = "checkup_name"
        /**
         * Request code that links the shareFile call to its result in onActivityResult.
         */
        const val REQUEST_CREATE_FILE = 2
    }
}
