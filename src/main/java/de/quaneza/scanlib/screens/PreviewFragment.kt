/*
 * Shows the captured page after cropping and rotating it, driven by a DocumentScanPresenter built
 * on ScanConfig and a PageSource. onViewReady wires the bars and the retry button, subscribes to
 * the presenter's state and action streams, and then calls start(). Each state toggles the
 * progress, error and image views by status and sets the title. On SUCCESS it decodes the
 * full-size bitmap and runs it through the gallero image processor. Clicks call into the
 * presenter, which answers through getActions; handleAction forwards each action to the outer
 * presenter or starts the rotate animation.
 */
package de.quaneza.scanlib.screens

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.TextView
import app.config.Presenter
import app.config.rx.RxTransformers
import de.quaneza.mobile.data.util.logging.addTo
import app.scan.DocumentScanPresenter
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ScanConfig
import de.quaneza.scanlib.ScanSource
import de.quaneza.scanlib.edit.widget.TouchImageView
import de.quaneza.scanlib.imaging.BaseFragment
import de.quaneza.scanlib.imaging.BitmapUtils
import de.quaneza.scanlib.util.setVisible
import de.quaneza.scanlib.pages.PageSource
import de.quaneza.scanlib.provider.ScanServices
import de.quaneza.scanlib.util.widget.bottombar.BottomBar
import de.quaneza.scanlib.util.widget.topbar.TopBar
import io.gallero.sdk.process.CropOperation
import io.gallero.sdk.process.RotateOperation

internal class PreviewFragment(
    args: Bundle? = null,
) : BaseFragment(args, R.layout.previewScreen),
    BottomBar.OnMenuItemClickListener {

    /**
     * Built lazily on first use; it is also returned from createHelpers.
     */
    private val viewModel: DocumentScanPresenter by lazy {
        DocumentScanPresenter(
            ScanConfig,
            PageSource(ScanServices.getScanHandler(), RxTransformers()),
        )
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        presenter?.setScreenName(ScanSource.PICK_PREVIEW)
    }

    override fun onViewReady(view: View) {
        val topBar = view.findViewById<TopBar>(R.id.topBar)
        topBar.backButton.setOnClickListener { view -> onBackClick(view) }
        topBar.actionButton.setOnClickListener { view -> onActionClick(view) }
        view.findViewById<Button>(R.id.editErrorRetry).setOnClickListener { view -> onRetryClick(view) }

        view.findViewById<BottomBar>(R.id.bottomBar)
            .setOnMenuItemClickListener(this)

        observeViewModel()
        viewModel.start()
    }

    /**
     * Returns the same lazy instance that the click handlers and subscriptions use, so all of them
     * talk to one presenter.
     */
    override fun createHelpers(): List<Presenter> = listOf(viewModel)

    /**
     * Back is always reported as handled, even when there is no outer presenter to reset.
     */
    override fun handleBack(): Boolean {
        presenter?.onReset()
        return true
    }

    /**
     * The top-bar back button retakes the capture; closing is done by the action button instead.
     */
    private fun onBackClick(view: View?) {
        viewModel.retryCapture()
    }

    private fun onActionClick(view: View?) {
        viewModel.close()
    }

    private fun onRetryClick(view: View?) {
        viewModel.start()
    }

    override fun onMenuItemClick(item: MenuItem) {
        when (item.itemId) {
            R.id.menuRetake -> viewModel.retryCapture()
            R.id.menuCrop -> viewModel.cropImage()
            R.id.menuRotate -> viewModel.rotateImage()
            R.id.menuDone -> viewModel.saveImage()
        }
    }

    private fun observeViewModel() {
        // Subscribing before start() is called means emissions triggered by start are seen even if
        // the streams do not replay. Both subscriptions are added to disposables.
        viewModel.getState().subscribe(::applyState).addTo(disposables)
        viewModel.getActions().subscribe(::handleAction).addTo(disposables)
    }

    private fun applyState(state: DocumentScanPresenter.ScanState) {
        val status = state.getState()
        val progress = view!!.findViewById<CircularProgressIndicator>(R.id.progressBar)
        // For LOADING, ERROR and SUCCESS, exactly one group is shown: the progress indicator, the
        // error message with its retry button, or the image. Any other status hides all four
        // views.
        progress.setVisible(status == DocumentScanPresenter.ScanStatus.LOADING)

        val error = view!!.findViewById<TextView>(R.id.editErrorMessage)
        error.setVisible(status == DocumentScanPresenter.ScanStatus.ERROR)
        val retryButton = view!!.findViewById<Button>(R.id.editErrorRetry)
        retryButton.setVisible(status == DocumentScanPresenter.ScanStatus.ERROR)

        val imagePreview = view!!.findViewById<TouchImageView>(R.id.imagePreview)
        imagePreview.setVisible(status == DocumentScanPresenter.ScanStatus.SUCCESS)

        val topBar = view!!.findViewById<TopBar>(R.id.topBar)
        topBar.setTitle(state.getDocName())

        if (status == DocumentScanPresenter.ScanStatus.SUCCESS) {
            val context = view!!.context
            // If decoding returns null, the image view is still shown but keeps whatever bitmap it
            // had before.
            BitmapUtils.decodeFullSize(context, state.getData().uri)?.let { bitmap ->
                val rotated = cropAndRotate(bitmap, state.getData().polygon, state.getData().rotation)
                imagePreview.setImageBitmap(rotated)
            }
        }
    }

    /**
     * The crop is listed before the rotation, so the polygon is applied to the unrotated bitmap.
     * The rotation is truncated to Int (89.9 becomes 89). The !! throws if the processor returns
     * null.
     */
    private fun cropAndRotate(bitmap: Bitmap, polygon: List<PointF>, rotation: Float): Bitmap {
        val croppingOp = CropOperation(polygon)
        val rotationOp = RotateOperation(rotation.toInt())

        return ScanServices.getGalleroSDK().getImageFilterProcessor()
            .processBitmap(bitmap, listOf(croppingOp, rotationOp))!!

    }

    private fun handleAction(action: DocumentScanPresenter.ScanAction?) {
        // Without an outer presenter, every action is dropped.
        val presenter = presenter ?: return
        when (action!!) {
            DocumentScanPresenter.ScanAction.RETRY_CAPTURE -> presenter.onReset()
            DocumentScanPresenter.ScanAction.CROP_IMAGE -> presenter.openAdjust()
            DocumentScanPresenter.ScanAction.ROTATE_IMAGE -> animateRotation(R.id.menuRotate)
            DocumentScanPresenter.ScanAction.SAVE_IMAGE -> presenter.saveAll()
            DocumentScanPresenter.ScanAction.CLOSE -> presenter.navigateBack()
            else -> ""
        }
    }

    private fun animateRotation(menuItemId: Int) {
        val imagePreview = view!!.findViewById<TouchImageView>(R.id.imagePreview)
        imagePreview.clearAnimation()

        // Scale to the view's aspect ratio when turning from an even to an odd quarter rotation
        val width = imagePreview.width.toFloat()
        val height = imagePreview.height.toFloat()
        // The scale is chosen from the current quarter turn. Example: at rotation 0 or 180 the
        // quarter is even, so a 1080×1440 view scales to 0.75, letting the turned image fit. At 90
        // the quarter is odd, so the scale goes back to 1.
        val scale = when ((imagePreview.rotation.toInt() / 90) % 2) {
            0 -> width / height
            else -> 1f
        }

        imagePreview.animate()
            .rotationBy(90f)
            .scaleX(scale)
            .scaleY(scale)
            .setInterpolator(LinearInterpolator())
            .setDuration(200)
            .setListener(object: Animator.AnimatorListener {
                // The view is looked up again because it may no longer exist when the animation
                // ends. On success the preview is reset, the presenter's handler is cleared, and
                // the rotate item is enabled again.
                override fun onAnimationEnd(animation: Animator?) {
                    val preview = view?.findViewById<TouchImageView>(R.id.imagePreview) ?: return
                    preview.invalidate()
                    preview.reset()
                    presenter?.clearHandler()
                    view!!.findViewById<BottomBar>(R.id.bottomBar)
                        .setMenuItemEnabled(menuItemId, true)
                }

                // The menu item stays disabled while the animation runs, so another rotation
                // cannot start until this one ends.
                override fun onAnimationStart(animation: Animator?) {
                    view?.findViewById<BottomBar>(R.id.bottomBar)?.setMenuItemEnabled(
                        menuItemId,
                        false
                    )
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationRepeat(animation: Animator?) {}
            })
            .start()
    }
}
