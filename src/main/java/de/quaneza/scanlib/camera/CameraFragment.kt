/*
 * Runs the camera capture screen. It ties a camera view, shutter, cancel, import and flash buttons
 * to permission checks and to a presenter. onAttach calls startCameraIfAllowed, which, when the
 * camera request returns true, sets up the view once through setupCamera, hooking a contour
 * detector frame handler to two overlays. A shutter click shows progress and calls focusOrStart;
 * the captured bytes reach PictureHandler, which builds an in-memory page on the io scheduler and
 * hands it to the presenter on the main thread. edgeController, processDisposable and inProgress
 * are shared across these paths, and teardownCamera in onDestroyView removes the hooks that
 * setupCamera added.
 */
package de.quaneza.scanlib.camera

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ImportSource
import de.quaneza.scanlib.ScanHandler
import de.quaneza.scanlib.ScanSource
import de.quaneza.scanlib.imaging.BaseLayoutController
import de.quaneza.scanlib.imaging.Permissions
import de.quaneza.scanlib.imaging.requireContext
import de.quaneza.scanlib.provider.ScanServices
import de.quaneza.scanlib.util.widget.FlashImageView
import de.quaneza.scanlib.imaging.logMessage
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.EventListener
import io.gallero.sdk.camera.ImageCallbackBase
import java.util.concurrent.TimeUnit
import io.reactivex.disposables.Disposable
import app.camera.contour.ContourDetectorFrameHandler
import app.camera.contour.ContourDetectorAttachment

/**
 * Passes the optional arguments and the camera layout to the base controller, which inflates the
 * view that every requireView lookup below reads.
 */
internal class CameraFragment constructor(
    args: Bundle? = null
) : BaseLayoutController(args, R.layout.fragmentCamera) {
    /**
     * Stays null until setupCamera finishes attaching. While it is non-null, later setupCamera
     * calls skip the attach. teardownCamera sets it back to null, so the next view gets a new
     * handler.
     */
    private var edgeController: ContourDetectorFrameHandler? = null
    /**
     * One instance is kept for the fragment's life so that teardownCamera removes the same object
     * that setupCamera added.
     */
    private val pictureCallback: ImageCallbackBase = PictureHandler()
    /**
     * Holds the current page job. It is disposed when a new capture replaces it and in
     * teardownCamera.
     */
    private var processDisposable: Disposable? = null
    /**
     * Set only by importFromGallery and restored in onRestoreInstanceState. onAttach clears it, but only after
     * startCameraIfAllowed has read it, so it affects just the first resume after an import.
     */
    private var inProgress: Boolean = false

    override fun isCameraActive(): Boolean {
        return false
    }

    override fun onViewReady(view: View) {
        // Only the shutter listener is set here; setupButtons wires cancel and import.
        view.findViewById<ImageView>(R.id.shutterButton).setOnClickListener(::handleShutterClick)
        setupButtons()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onRestoreInstanceState.
        outState.putBoolean("progress", inProgress)
    }

    /**
     * startCameraIfAllowed reads inProgress before it is cleared at the end, and it applies setup
     * and flash state before openCamera runs.
     */
    override fun onAttach(view: View) {
        startCameraIfAllowed()
        // openCamera is called whatever the permission outcome was. After a later grant,
        // onRequestPermissionsResult repeats the release and open pair.
        view.findViewById<GalleroCameraView>(R.id.cameraView).openCamera()
        presenter?.setScreenName(ScanSource.CAMERA)
        inProgress = false
    }

    override fun onDetach(view: View) {
        view.findViewById<GalleroCameraView>(R.id.cameraView).releaseCamera()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        teardownCamera()
    }

    /**
     * Reports the back press as handled after asking the presenter to navigate back.
     */
    override fun handleBack(): Boolean {
        cancelScan()
        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Falls back to false when the saved state has no such key.
        inProgress = savedInstanceState.getBoolean("progress", false)
    }

    private fun setupCamera() {
        try {
            requireView().findViewById<GalleroCameraView>(R.id.cameraView).apply {
                setShutterSound(false)
                setAutoFocusSound(false)
                setAutoFocusOnTouch(false)
                stopPreview()
                setUsePinchToZoom(true)
                setCameraOpenCallback(object : EventListener {
                    override fun onEvent() {
                        // Centers the focus 300 ms after the camera opens. Inside the delayed
                        // block requireViewOrNull is used, so if the view is gone by then nothing
                        // happens.
                        requireView().findViewById<FrameLayout>(R.id.cameraView).postDelayed({
                            requireViewOrNull()?.findViewById<GalleroCameraView>(R.id.cameraView)?.focusAtCenterNoCallback()
                        }, 300L)
                    }
                })
            }.apply { addPictureCallback(pictureCallback) }
            // The edge detection stays attached to this view across detach and attach.
            if (edgeController != null) return
            val contourDetector = ScanServices.getGalleroSDK().getContourDetector()
            // The detector history is cleared before each new frame handler is built.
            contourDetector.resetHistory()
            val frameHandler = ContourDetectorFrameHandler.obtain(
                requireView().findViewById<GalleroCameraView>(R.id.cameraView),
                contourDetector
            )
            // Both overlays are registered as frame handlers; teardownCamera removes these same
            // views. The angle and size scores are passed as given.
            frameHandler.apply {
                addHandler(requireView().findViewById<DocumentEdgeOverlay>(R.id.polygonView))
                addHandler(requireView().findViewById<SnapProcessGuide>(R.id.snapProcessGuide))
                setAcceptedAngleScore(55.0)
                setAcceptedSizeScore(65.0)
            }
            ContourDetectorAttachment.attach(
                requireView().findViewById<GalleroCameraView>(R.id.cameraView),
                frameHandler
            )
            // Assigned only after every step above succeeds. If any of them throws, edgeController
            // stays null and the next setupCamera call tries the attach again.
            edgeController = frameHandler
        } catch (exc: Exception) {
            // Any exception during setup ends here and shows cameraUnavailable in the guide.
            // requireViewOrNull keeps a missing view from throwing again inside the catch.
            requireViewOrNull()?.findViewById<TextView>(R.id.snapProcessGuide)?.apply {
                setText(R.string.cameraUnavailable)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request codes other than the two defined below are ignored.
        when (requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                if (Permissions.isGranted(grantResults)) {
                    // This calls requestCameraPermission again; setup and flash wiring run only if
                    // that call returns true.
                    startCameraIfAllowed()
                    // The same calls as onDetach then onAttach, in that order, applied once the
                    // grant arrives.
                    requireView().findViewById<GalleroCameraView>(R.id.cameraView).apply {
                        releaseCamera()
                        openCamera()
                    }
                } else {
                    // On denial the presenter is told, and the guide shows the permission message
                    // instead of camera output.
                    presenter?.onCameraPermissionDenied()
                    requireView().findViewById<SnapProcessGuide>(R.id.snapProcessGuide)
                        .setText(R.string.cameraPermissionRequired)
                }
            }
            REQUEST_STORAGE_PERMISSION -> {
                if (Permissions.isGranted(grantResults)) {
                    importFromGallery()
                } else {
                    presenter?.onStorageDenied()
                }
            }
        }
    }

    private fun setupButtons() {
        requireView().findViewById<TextView>(R.id.cancelButton).setOnClickListener(::handleCancelClick)
        requireView().findViewById<TextView>(R.id.importButton).setOnClickListener(::handleImportClick)
    }

    private fun handleShutterClick(v: View) {
        // Nothing happens unless the permission request returns true and a presenter exists;
        // showProgress runs before the capture starts.
        if (requestCameraPermission()) {
            if (presenter != null) {
                presenter?.showProgress()
                requireView().findViewById<GalleroCameraView>(R.id.cameraView).focusOrStart(false)
            }
        }
    }

    private fun handleCancelClick(v: View) {
        cancelScan()
    }

    private fun handleImportClick(v: View) {
        // If the request returns false here, the REQUEST_STORAGE_PERMISSION branch of
        // onRequestPermissionsResult runs importFromGallery once the grant arrives.
        if (requestStoragePermission()) {
            importFromGallery()
        }
    }

    /**
     * Example: with inProgress true and no camera permission it returns at once without prompting.
     * With inProgress true and the permission held, it goes on to setup as usual.
     */
    private fun startCameraIfAllowed() {
        // While a gallery import is running, do not prompt for the camera permission
        if (inProgress && !hasCameraPermission()) {
            return
        }
        if (requestCameraPermission()) {
            setupCamera()
            // Copies the toggle's current flash state into the camera on every start, so the two
            // agree before the listener is set.
            requireView().findViewById<GalleroCameraView>(R.id.cameraView)
                .isFlashEnabled(requireView().findViewById<FlashImageView>(R.id.flashToggle).flashOn)
            requireView().findViewById<FlashImageView>(R.id.flashToggle)
                .setClickListener(object : FlashImageView.OnFlashChangedListener {
                    override fun onFlashChanged(isOn: Boolean) {
                        // requireViewOrNull makes toggle changes after the view is gone do
                        // nothing.
                        requireViewOrNull()?.findViewById<GalleroCameraView>(R.id.cameraView)
                            ?.isFlashEnabled(isOn)
                    }
                })
        }
    }

    /**
     * Runs from onDestroyView after super. It detaches the picture callback, resets the open
     * callback to EventListener.EMPTY and unhooks both overlays so none of them still reference this fragment.
     */
    private fun teardownCamera() {
        requireView().findViewById<GalleroCameraView>(R.id.cameraView).apply {
            removePictureCallback(pictureCallback)
            setCameraOpenCallback(EventListener.EMPTY)
        }
        // The handlers are removed only when setup had attached them, that is, when edgeController
        // is non-null.
        edgeController?.apply {
            removeHandler(requireView().findViewById<DocumentEdgeOverlay>(R.id.polygonView))
            removeHandler(requireView().findViewById<SnapProcessGuide>(R.id.snapProcessGuide))
        }
        edgeController = null
        // Disposing stops a pending page from reaching onScanSuccess or onScanError after
        // teardown.
        processDisposable?.dispose()
    }

    private fun cancelScan() {
        presenter?.navigateBack()
    }

    private fun importFromGallery() {
        // The flag stays true until the next onAttach, and it is saved across state restore in the
        // meantime.
        inProgress = true
        presenter?.notifyRefresh()
    }

    private fun hasCameraPermission(): Boolean {
        return Permissions.hasPermission(requireContext(), Manifest.permission.CAMERA)
    }

    private fun requestCameraPermission(): Boolean {
        return Permissions.requestPermission(
            requireContext(), this,
            Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION
        )
    }

    private fun requestStoragePermission(): Boolean {
        return Permissions.requestPermission(
            requireContext(), this,
            Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION
        )
    }

    private inner class PictureHandler : ImageCallbackBase() {
        override fun onImage(image: ByteArray, imageOrientation: Int) {
            // With no activity attached, the captured image is dropped.
            val context = activity ?: return
            // At most one page job is held. The previous one gets dispose() before it is replaced.
            processDisposable?.dispose()
            // Builds a page from the bytes, the camera view's height then width, the orientation,
            // the guide's latestResult and ImportSource.CAMERA. Delivery is delayed 200 ms, the
            // work is subscribed on io, and results are observed on the main thread.
            processDisposable = ScanHandler.get(context)
                .createInMemoryPage(
                    image,
                    requireView().findViewById<GalleroCameraView>(R.id.cameraView).height,
                    requireView().findViewById<GalleroCameraView>(R.id.cameraView).width,
                    imageOrientation,
                    requireView().findViewById<SnapProcessGuide>(R.id.snapProcessGuide).latestResult,
                    ImportSource.CAMERA
                )
                .delay(200L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { page -> onScanSuccess(this@CameraFragment, page) },
                    { throwable -> onScanError(context, throwable) }
                )
        }

        private fun onScanSuccess(
            fragment: CameraFragment,
            page: ScanHandler.InMemoryPage
        ) {
            // A page that arrives while the fragment is being destroyed is dropped without
            // reaching the presenter.
            if (fragment.isBeingDestroyed) {
                return
            }
            // The shutter is disabled before the page is handed on, and nothing in this class
            // enables it again.
            fragment.requireView().findViewById<ImageView>(R.id.shutterButton).isEnabled = false
            fragment.presenter?.onInMemoryPage(page)
        }

        private fun onScanError(context: Context, error: Throwable) {
            // Every failure shows the same short toast; the throwable itself goes only to
            // logMessage.
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
            logMessage(throwable = error)

        }
    }

    /**
     * These codes tell the two permission results apart in onRequestPermissionsResult.
     */
    private companion object {
        private const val REQUEST_CAMERA_PERMISSION = 1
        private const val REQUEST_STORAGE_PERMISSION = 2
    }
}
