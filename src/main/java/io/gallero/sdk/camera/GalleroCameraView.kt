/*
 * Stacks a camera preview and a white snap-flash overlay in one FrameLayout, and runs picture
 * capture through a small state machine. focusOrStart either starts autofocus and marks
 * PENDING_SHOOT, or shoots at once. When focus completes, AutoFocusListener waits
 * delayAfterFocusCompleteMs and then shoots if still pending, or resets to IDLE and reports
 * onFailure to take-picture callbacks. openCamera and releaseCamera must run on the main thread;
 * openCamera sets the licensed flag that gates preview, focus and flash calls, and releaseCamera
 * clears it. Setters such as setPreviewSize and setPreviewMode forward to the inner CameraView or
 * its ScanCameraView host.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import k.d.b.license.SapManagerHolder
import app.camera.CameraSettings
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import app.ui.MainThread
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sap.SdkFeature
import io.gallero.sdk.ui.camera.CameraView as ICameraView
import io.gallero.sdk.ui.camera.PreviewModeConfigurable
import io.gallero.sdk.ui.camera.preview.FinderViewIdAttributes
import io.gallero.sdk.ui.camera.preview.FinderViewIdProvider

/**
 * The two-argument constructor serves XML inflation; the one-argument constructor passes null
 * attrs, so finder attributes then come only from FinderViewIdAttributes defaults.
 */
class GalleroCameraView(context: Context, attrs: AttributeSet?)
    :
    FrameLayout(context, attrs),
    ICameraView, PreviewModeConfigurable, FinderViewIdProvider {

    constructor(context: Context) : this(context, null)

    /**
     * Assigned only by openCamera, from the silent license check, and cleared by releaseCamera;
     * while false, pausePreview, resumePreview, stopPreview, startFocus and isFlashEnabled return
     * without doing anything.
     */
    private var licensed = false

    private lateinit var cameraView: CameraView

    private lateinit var cameraHost: ScanCameraView

    /**
     * Declared above the init block so it is initialized before setupViews reads finderViewId;
     * placed below init, it would still be null during construction.
     */
    private val finderViewProvider: FinderViewIdAttributes =
        FinderViewIdAttributes(context, attrs)

    private lateinit var snapAnimationView: SnapFlashView

    /**
     * Runs after the fields above but before captureState, the callback sets, threadChecker and
     * the focus delay are initialized, so setupViews must not touch those.
     */
    init {
        setupViews(context)
    }

    /**
     * IDLE means no capture in flight, PENDING_SHOOT means autofocus was started and a shot
     * follows its completion, SHOOTING means takePicture was issued.
     */
    enum class CaptureState {
        IDLE, PENDING_SHOOT, SHOOTING
    }

    private var captureState = CaptureState.IDLE

    /**
     * Set semantics: registering the same listener twice keeps one entry, and one remove call
     * drops it.
     */
    private val cameraStateCallbacks =
        mutableSetOf<PreviewStateListener>()

    private val takePictureCallbacks = mutableSetOf<ActionCallback>()

    private val threadChecker: Logger = LoggerFactory.getLogger()

    /**
     * Default 20 ms pause between focus completion and the shot or failure report.
     */
    private var delayAfterFocusCompleteMs: Long = 20

    /**
     * The license check result is ignored here. The preview goes in at index 0 and the flash
     * overlay at index 1, so the flash draws above the preview and onLayout can treat index 0 as
     * the preview.
     */
    private fun setupViews(context: Context) {
        SapManagerHolder.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)

        snapAnimationView = SnapFlashView(context)

        cameraView = CameraView(context)
        cameraHost = ScanCameraView(context)
        cameraView.setCameraHost(cameraHost)
        cameraView.setAutofocusCallback(AutoFocusListener())
        cameraView.setFinderViewId(finderViewId)
        addView(
            cameraView, 0, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
        )
        addView(
            snapAnimationView, 1, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * postDelayed runs the decision on the UI thread after the delay, so captureState is read as
     * it stands then; a pausePreview or stopPreview in between turns a pending shot into a failure
     * report.
     */
    inner class AutoFocusListener : CameraView.AutoFocusCallback {
        override fun onAutoFocusComplete() {
            threadChecker.logMethod()
            postDelayed({
                if (captureState == CaptureState.PENDING_SHOOT) {
                    shootNow()
                } else {
                    captureState = CaptureState.IDLE
                    notifyShootingDone()
                }
            }, delayAfterFocusCompleteMs)
        }
    }

    private fun notifyCameraOpened() {
        cameraStateCallbacks.forEach { it.onPreviewStarted() }
    }

    private fun notifyCameraClosed() {
        cameraStateCallbacks.forEach { it.onPreviewStopped() }
    }

    /**
     * Reports onFailure to every take-picture callback; used when a capture is abandoned or
     * takePicture throws.
     */
    private fun notifyShootingDone() {
        takePictureCallbacks.forEach { it.onFailure() }
    }

    /**
     * Requests only the JPEG byte array in single-shot mode and copies the current flash mode into
     * the transaction when camera parameters exist; an IllegalStateException from the camera
     * returns the state to IDLE with a failure report.
     */
    private fun shootNow() {
        captureState = CaptureState.SHOOTING
        try {
            val parameters = cameraView.cameraParameters
            val txn = PictureTransaction(cameraHost).needBitmap(false).needByteArray(true).useSingleShotMode(true)

            if (parameters != null) {
                cameraView.takePicture(txn.flashMode(parameters.flashMode))
            } else {
                cameraView.takePicture(txn)
            }
            // Reached only after takePicture returned without throwing, so the flash is not shown
            // for a failed shot.
            snapAnimationView.showSnapFlash()
        } catch (e: IllegalStateException) {
            captureState = CaptureState.IDLE
            notifyShootingDone()
        }
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: ActionCallback) {
        threadChecker.logMethod()
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: PreviewStateListener) {
        threadChecker.logMethod()
        cameraStateCallbacks.remove(cameraStateCallback)
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: ActionCallback) {
        threadChecker.logMethod()
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun addCameraStateCallback(cameraStateCallback: PreviewStateListener) {
        threadChecker.logMethod()
        cameraStateCallbacks.add(cameraStateCallback)
    }

    /**
     * Setting IDLE first means a focus completion still queued will report failure instead of
     * shooting.
     */
    fun pausePreview() {
        threadChecker.logMethod()
        if (!licensed) {
            return
        }
        captureState = CaptureState.IDLE
        cameraView.stopPreview()
    }

    /**
     * Only resets focus parameters; it does not restart the stopped preview.
     */
    fun resumePreview() {
        threadChecker.logMethod()
        if (!licensed) {
            return
        }
        cameraView.resetFocusParameters()
    }

    fun stopPreview() {
        threadChecker.logMethod()
        if (!licensed) {
            return
        }
        captureState = CaptureState.IDLE
        cameraView.stopPreview()
    }

    fun startFocus() {
        threadChecker.logMethod()
        if (!licensed) {
            return
        }
        cameraView.autoFocus()
    }

    /**
     * Unlike startFocus, this runs whether or not the license flag is set.
     */
    override fun cancelFocus() {
        threadChecker.logMethod()
        cameraView.unlockFocus()
    }

    /**
     * The early return keeps a second call from resuming the camera twice. If the silent check
     * fails, the camera still resumes and listeners hear onPreviewStarted, but the gated methods
     * stay inert.
     */
    fun openCamera() {
        MainThread.assertMainThread()
        threadChecker.logMethod()

        if (licensed) return

        licensed = SapManagerHolder.getInstance()
            .checkLicenseStatusSilently(SdkFeature.NoSdkFeature)

        captureState = CaptureState.IDLE
        cameraView.onResume()

        notifyCameraOpened()
    }

    /**
     * Clears licensed before pausing, so gated calls made after release do nothing until
     * openCamera runs again.
     */
    fun releaseCamera() {
        MainThread.assertMainThread()
        threadChecker.logMethod()

        licensed = false
        captureState = CaptureState.IDLE
        cameraView.onPause()

        notifyCameraClosed()
    }

    /**
     * The size is stored on the host and the preview restarted so the host's new default is
     * applied.
     */
    fun setPreviewSize(previewSize: Camera.Size) {
        threadChecker.logMethod()
        cameraHost.defaultPreviewSize = previewSize
        cameraView.restartPreview()
    }

    fun setPictureSize(pictureSize: Camera.Size) {
        threadChecker.logMethod()
        cameraHost.defaultPictureSize = pictureSize
        cameraView.restartPreview()
    }

    override fun setCameraModule(cameraModule: CameraFacing) {
        threadChecker.logMethod()
        cameraView.setCameraModule(cameraModule)
    }

    /**
     * Requires API level 17; the flag is kept on the host and also passed to the camera view.
     */
    @RequiresApi(api = 17)
    fun setShutterSound(enabled: Boolean) {
        threadChecker.logMethod()
        cameraHost.shutterSoundEnabled = enabled
        cameraView.setShutterSound(enabled)
    }

    fun setAutoFocusSound(enabled: Boolean) {
        threadChecker.logMethod()
        cameraHost.autoFocusSoundEnabled = enabled
    }

    override fun setUsePinchToZoom(usePinchToZoom: Boolean) {
        threadChecker.logMethod()
        cameraView.setUsePinchToZoom(usePinchToZoom)
    }

    override fun setPreviewMode(mode: PreviewMode) {
        threadChecker.logMethod()
        cameraHost.previewMode = mode
    }

    /**
     * Returns an empty list, not null, when cameraParameters is null.
     */
    fun getSupportedPreviewSizes(): List<Camera.Size> {
        threadChecker.logMethod()
        return cameraView.cameraParameters?.supportedPreviewSizes ?: emptyList()
    }

    fun getSupportedPictureSizes(): List<Camera.Size> {
        threadChecker.logMethod()
        return cameraView.cameraParameters?.supportedPictureSizes ?: emptyList()
    }

    override fun setCameraOpenCallback(cameraOpenCallback: EventListener) {
        threadChecker.logMethod()
        cameraView.setCameraOpenCallback(cameraOpenCallback)
    }

    override fun addPictureCallback(pictureCallback: PictureCallback) {
        threadChecker.logMethod()
        cameraView.addPictureCallback(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: PictureCallback) {
        threadChecker.logMethod()
        cameraView.removePictureCallback(pictureCallback)
    }

    /**
     * Scales this whole view, overlay included, about its pivot; 2.0 draws everything at twice the
     * size without changing camera zoom.
     */
    override fun setUiZoomLevel(zoomLevel: Float) {
        scaleX = zoomLevel
        scaleY = zoomLevel
    }

    override fun setOpticalZoomLevel(zoomLevel: Float) {
        threadChecker.logMethod()
        // Accepts 0.0 to 1.0 inclusive; 1.5 or -0.1 throws IllegalArgumentException before
        // reaching the camera.
        require((0.0 <= zoomLevel) && (zoomLevel <= 1.0)) { "Invalid zoom level value!" }
        cameraView.setOpticalZoomLevel(zoomLevel)
    }

    override fun lockOrientationLandscape(lockPicture: Boolean) {
        threadChecker.logMethod()
        cameraView.lockPicture(lockPicture)
    }

    fun getPreviewBuffer(): FrameHandlerRegistry {
        return cameraView.getPreviewBuffer()
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        cameraView.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    /**
     * Read by AutoFocusListener when the next focus completes, so a change affects only focus
     * completions after it.
     */
    override fun setDelayAfterFocusCompleteMs(delay: Long) {
        delayAfterFocusCompleteMs = delay
    }

    override fun getDelayAfterFocusCompleteMs(): Long {
        return delayAfterFocusCompleteMs
    }


    override fun lockOrientationPortrait(lockPicture: Boolean) {
        threadChecker.logMethod()
        cameraView.lockFocus(lockPicture)
    }

    /**
     * Frame handlers live in cameraView's preview buffer; lookup, add and remove all go through
     * getPreviewBuffer.
     */
    override fun <T : PreviewFrameHandler> getFrameHandler(handlerClass: Class<T>): T? {
        return cameraView.getPreviewBuffer().findFrameHandler(handlerClass)
    }

    override fun addFrameHandler(frameHandler: PreviewFrameHandler) {
        cameraView.getPreviewBuffer().addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: PreviewFrameHandler) {
        cameraView.getPreviewBuffer().removeFrameHandler(frameHandler)
    }

    /**
     * Cancels the flash spring so it stops animating a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        snapAnimationView.cancelSnapAnimation()
    }

    /**
     * After normal layout, each overlay child is fitted to the preview surface rather than to this
     * view. Coordinates from cameraView's first child are used directly, which holds because
     * cameraView fills this layout. Example: a 1080x1440 preview child at top 240 gives overlays
     * an AT_MOST 1080x1440 measure and the bounds 0,240 to 1080,1680.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        threadChecker.logMethod()
        super.onLayout(changed, left, top, right, bottom)
        val mainChild: View? = cameraView.getChildAt(0)
        // lay out all overlay children over the bounds of the camera preview
        mainChild?.let {
            val childCount = childCount
            val measureSpecWidth =
                MeasureSpec.makeMeasureSpec(mainChild.width, MeasureSpec.AT_MOST)
            val measureSpecHeight =
                MeasureSpec.makeMeasureSpec(mainChild.height, MeasureSpec.AT_MOST)
            // Starting at 1 skips the preview at index 0; the type check also skips any other
            // CameraView child.
            for (i in 1 until childCount) {
                val child = getChildAt(i)
                if (child is CameraView) {
                    continue
                }
                child.measure(measureSpecWidth, measureSpecHeight)
                child.layout(
                    mainChild.left, mainChild.top, mainChild.right,
                    mainChild.bottom
                )
            }
        }

    }

    /**
     * Torch when true, off when false; does nothing when unlicensed or when CameraSettings reports
     * no flash support.
     */
    override fun isFlashEnabled(useFlash: Boolean) {
        threadChecker.logMethod()
        if (!licensed) {
            return
        }
        val parameters = cameraView.cameraParameters
        if (CameraSettings.supportsFlash(parameters)) {
            val newFlashMode = if (useFlash) Camera.Parameters.FLASH_MODE_TORCH
            else
                Camera.Parameters.FLASH_MODE_OFF

            cameraView.setFlashMode(newFlashMode)
        }
    }


    /**
     * Each call runs the non-silent license check, abandons any capture not IDLE with a failure
     * report, then either focuses before shooting or shoots at once.
     */
    override fun focusOrStart(acquireFocus: Boolean) {
        threadChecker.logMethod()
        if (!SapManagerHolder.getInstance()
                .checkLicenseStatus(SdkFeature.NoSdkFeature)
        ) {
            return
        }

        if (captureState != CaptureState.IDLE) {
            captureState = CaptureState.IDLE
            notifyShootingDone()
            if (!licensed) {
                // a callback may have released the camera
                return
            }
        }

        if (acquireFocus) {
            // Set before autofocus starts so AutoFocusListener sees PENDING_SHOOT when focus
            // completes.
            captureState = CaptureState.PENDING_SHOOT
            startFocus()
        } else {
            shootNow()
        }
    }

    /**
     * Comes from the finder attributes read at construction.
     */
    override val finderViewId: Int get() {
        return finderViewProvider.finderViewId
    }

    /** Closes the camera, as releaseCamera does. */
    override fun stopCamera() = releaseCamera()

    /** Focuses the camera, with no callback: startFocus. */
    override fun focusAtCenterNoCallback() = startFocus()

}
