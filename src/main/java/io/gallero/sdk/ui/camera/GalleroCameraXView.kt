/*
 * Hosts a CameraX preview inside a ConstraintLayout and drives picture capture, tap and centre
 * focus, pinch zoom and per-frame analysis for registered handlers. When the view is attached it
 * recreates its executors, then a posted call to startCamera binds preview, capture and analysis
 * use cases to the lifecycle owner and installs touch handling; detaching shuts the executors down
 * again. Frames flow from ImageAnalysis through FrameAnalyzer, which converts them to NV21, maps
 * the on-screen finder overlay into frame coordinates and hands a PreviewFrame to the handlers,
 * keeping the latest finder corners for the picture callbacks. Focus results arrive on
 * cameraExecutor and are posted to the UI thread, while capture outcomes go to the picture or
 * take-picture callback sets.
 */
package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent

import app.sdk.core.constants.R
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder

import androidx.core.view.children

import com.google.common.util.concurrent.ListenableFuture

import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.ActionCallback
import io.gallero.sdk.camera.CameraFacing
import io.gallero.sdk.camera.CameraParametersConfigurator
import io.gallero.sdk.camera.EventListener
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.PreviewMode
import io.gallero.sdk.camera.PreviewStateListener
import io.gallero.sdk.camera.SnapFlashView
import io.gallero.sdk.ui.PolygonOverlay
import io.gallero.sdk.ui.camera.preview.Nv21Encoder
import io.gallero.sdk.ui.camera.preview.CameraPreviewHelper
import io.gallero.sdk.ui.camera.preview.FinderViewIdAttributes
import io.gallero.sdk.ui.camera.preview.FinderViewIdProvider
import io.gallero.sdk.ui.camera.preview.YuvImageConverter

import kotlin.sequences.toList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor may throw CameraAccessException because an init block queries camera
 * characteristics through loadCameraSizes.
 */
class GalleroCameraXView @Throws(
    CameraAccessException::class
) constructor(context: Context, attrs: AttributeSet) : ConstraintLayout(
    context, attrs
), CameraView, PreviewModeConfigurable, FinderViewIdProvider {

    private val logger: Logger = LoggerFactory.getLogger()

    /**
     * Atomic so the touch listener can read it while setUsePinchToZoom writes it; when false, the
     * touch listener skips the scale detector and every touch goes to tap focus.
     */
    private val pinchZoomEnabled = AtomicBoolean(true)
    /**
     * When false, handleTouchFocus ignores taps, so neither the touch square nor a focus action is
     * started.
     */
    private var autoFocusOnTouch = true

    /**
     * Recorded from the preview's display when the view is attached.
     */
    private var displayId: Int = -1

    /**
     * Milliseconds that focusOrStart waits after a successful centre focus before taking the
     * picture; 20 by default and changed through setDelayAfterFocusCompleteMs.
     */
    private var delayAfterFocusComplete: Long = 20L

    /**
     * Resolved on first use, which is onAttachedToWindow registering the display listener.
     */
    private val displayManager: DisplayManager by lazy {
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /** Blocking camera operations are performed using this executor */
    private var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Camera analyzer operations are performed using this executor */
    private var analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Frame analyzer operations are performed using this executor */
    private var frameAnalyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * CameraSelector lens constant read by startCamera and loadCameraSizes; setCameraModule keeps
     * it in step with cameraFacing.
     */
    private var lensFacing = DEFAULT_LENS_FACING
    /**
     * Besides choosing the lens, FRONT makes the preview mirror once streaming starts, and
     * FRONT_MIRRORED makes FrameAnalyzer flip each analysis frame.
     */
    private var cameraFacing = CameraFacing.BACK
    /**
     * Null until the provider callback in startCamera builds it; takePicture returns without
     * capturing while it is null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Stored so that display and orientation changes can update its target rotation after binding.
     */
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Result of bindToLifecycle; it is null before the first bind, so torch, zoom, focus and the
     * orientation tracker do nothing until then.
     */
    private var camera: Camera? = null

    /**
     * A single analyzer instance is reused across rebinds, so registered frame handlers survive a
     * restart of the camera.
     */
    private val frameAnalyzer = FrameAnalyzer()

    /**
     * Observer added by the latest startCamera run; it is kept so the next run can remove it
     * before adding its replacement, which avoids duplicate start and stop notifications.
     */
    private var lifecycleObserver: LifecycleObserver? = null


    /**
     * These listener sets notify in insertion order and ignore a listener that is added twice.
     */
    private val cameraStateCallbacks = LinkedHashSet<PreviewStateListener>()
    private val pictureCallbacks = LinkedHashSet<PictureCallback>()
    private val takePictureCallbacks = LinkedHashSet<ActionCallback>()

    // region auto focus

    /**
     * Tap for focus
     */

    private var finderRect: Rect? = null
    /**
     * Paint for the touch square. Its colour also serves as state for flashFinderFeedback: white
     * means no focus result has been shown yet.
     */
    private val finderPaint = Paint()

    // endregion

    var lifecycleOwner: LifecycleOwner? = null
        get() = field ?: context as? LifecycleOwner

    // region CameraManager

    private val cameraManager: CameraManager

    /**
     * Output sizes the matching camera offers for SurfaceHolder targets. This is empty when the
     * camera has no stream map, and it is left unchanged when no camera matches lensFacing.
     */
    var supportedPreviewSizes: Array<Size> = arrayOf()

    /**
     * Same as above for ImageReader targets, which are the sizes usable for still capture.
     */
    var supportedPictureSizes: Array<Size> = arrayOf()
    //endregion

    // region CameraInfo

    private var analysisResolution: Size? = null
    /**
     * Optional target resolution for preview and analysis; when it is null, startCamera uses the
     * view's measured size. It is only read when the camera starts.
     */
    private var previewSize: Size? = null
    /**
     * Optional capture target resolution, applied only if it is set before the camera starts.
     */
    private var pictureSize: Size? = null

    /**
     * Drives the PreviewView scale type and the fit or fill arithmetic used for the finder, the
     * fill rectangle and the polygon overlay.
     */
    private var previewMode: PreviewMode = PreviewMode.FILL_IN

    /**
     * Rebuilt after each bind from the display, camera info, resolution and view size. Its
     * createPoint maps view coordinates to metering points, and focus calls do nothing while it is
     * null.
     */
    private var cameraInfo: CameraModule? = null

    /**
     * Fired once per successful bind, after touch handling is installed.
     */
    private var cameraOpenCallback: EventListener = EventListener.EMPTY

    /**
     * Set by either orientation lock. Together with lockPictureFlag, it decides whether
     * startCamera enables the orientation tracker; stopCamera clears both.
     */
    private var lockedForPicture = false
    /**
     * Copy of the lockPicture argument; when it is true, the tracker stays off after binding.
     */
    private var lockPictureFlag = false
    // endregion

    private val cameraViewConfig: FinderViewIdAttributes = FinderViewIdAttributes(context, attrs)

    /**
     * Created by setupPinchZoom while pinch zoom is enabled, and null otherwise.
     */
    private var scaleDetector: ScaleGestureDetector? = null
    /**
     * Scale factor last applied to zoom, or 0 after a skipped event; see onScale.
     */
    private var pinchScale = 0f

    // region Views
    private val previewView: PreviewView
    /**
     * Pixel sizes copied into every PreviewFrame so that handlers know how the finder is drawn.
     */
    private var finderStrokeWidth: Int = 0
    private var finderCornerRadius: Int = 0

    /** Flash effect shown when a picture has been taken */
    private lateinit var snapFlashView: SnapFlashView

    /**
     * Updates capture and analysis rotation from the sensor. startCamera enables it only under an
     * orientation lock that does not also lock the picture.
     */
    private val orientationListener: OrientationTracker

    // endregion

    private val displayListener: DisplayManager.DisplayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit
            override fun onDisplayRemoved(displayId: Int) = Unit
            // This fires for any display; the id check limits the update to the display showing
            // this view. Only capture and analysis rotation change here, not the preview's.
            override fun onDisplayChanged(displayId: Int) = this@GalleroCameraXView.let { view ->
                if (displayId == view.display.displayId) {
                    logger.info(TAG, "Rotation changed: ${view.display.rotation}")
                    imageCapture?.setTargetRotation(view.display.rotation)
                    imageAnalysis?.setTargetRotation(view.display.rotation)
                }
            }
        }

    /**
     * Inflation must come first, because the later init blocks look up child views inflated here
     * and Kotlin runs init blocks in declaration order.
     */
    init {
        ViewGroup.inflate(context, R.layout.camera_view, this)
    }

    /**
     * The touch-square paint starts as an anti-aliased white stroke.
     */
    init {
        finderPaint.color = ContextCompat.getColor(context, android.R.color.white)
        finderPaint.style = Paint.Style.STROKE
        finderPaint.strokeWidth = resources.getDimension(R.dimen.finder_stroke_width)
        finderPaint.isAntiAlias = true

        // Finder stroke and corner sizes in pixels, later passed along with each analysed frame.
        finderStrokeWidth = context.resources.getDimensionPixelSize(R.dimen.finder_stroke_width_px)
        finderCornerRadius = context.resources.getDimensionPixelSize(R.dimen.finder_corner_radius)
    }

    init {
        // Every time the orientation of device changes, update rotation for use cases
        orientationListener = OrientationTracker(context)

        previewView = findViewById(R.id.camera_preview_view)
        // COMPATIBLE mode makes the preview draw into a TextureView, which mirrorPreview looks for
        // when it applies a transform.
        previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE

        // The stream state is observed only when the context itself is a lifecycle owner;
        // otherwise front preview mirroring never runs.
        if (context is LifecycleOwner) {
            previewView.previewStreamState.observe(context, object : Observer<PreviewView.StreamState> {
                override fun onChanged(streamState: PreviewView.StreamState?) {
                    // Only FRONT mirrors the preview, while FRONT_MIRRORED flips analysis frames
                    // instead. Nothing happens until a bind has set analysisResolution.
                    if (streamState == PreviewView.StreamState.STREAMING && cameraFacing == CameraFacing.FRONT) {
                        analysisResolution?.let {
                            mirrorPreview(it)
                        }
                    }
                }
            })
        }

        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // Runs with the default back lens; setCameraModule reloads the sizes when the lens
        // changes.
        loadCameraSizes()

        snapFlashView = findViewById(R.id.flashView)
        // Hidden until a picture is saved and showSnapFlash runs.
        snapFlashView.visibility = View.GONE
    }

    override fun addCameraStateCallback(cameraStateCallback: PreviewStateListener) {
        logger.logMethod()
        cameraStateCallbacks.add(cameraStateCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: PreviewStateListener) {
        logger.logMethod()
        cameraStateCallbacks.remove(cameraStateCallback)
    }

    override fun getDelayAfterFocusCompleteMs(): Long {
        return delayAfterFocusComplete
    }

    override fun setDelayAfterFocusCompleteMs(delay: Long) {
        delayAfterFocusComplete = delay
    }

    override fun addPictureCallback(pictureCallback: PictureCallback) {
        logger.logMethod()
        pictureCallbacks.add(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: PictureCallback) {
        logger.logMethod()
        pictureCallbacks.remove(pictureCallback)
    }

    /**
     * Entry point for capture. A failed license check or a failed centre focus reports failure to
     * the take-picture callbacks instead of capturing.
     */
    override fun focusOrStart(acquireFocus: Boolean) {
        logger.logMethod()

        // Failure is reported, not thrown, so callers learn of it only through
        // takePictureCallbacks.
        if (!SapManagerHolder.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)) {
            notifyTakePictureCallbacks()
            return
        }

        // With focus, centre focus runs first. onFocusComplete arrives on the UI thread, and the
        // capture is posted after delayAfterFocusComplete (20 ms by default). A successful or null
        // focus result counts as complete.
        if (acquireFocus) {
            focusAtCenter(object : AutofocusCallback {
                override fun onFocusComplete() {
                    logger.logMethod()

                    postDelayed({
                                    takePicture()
                                }, delayAfterFocusComplete)
                }
            })
        } else {
            // Without focus, the capture starts at once.
            takePicture()
        }
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: ActionCallback) {
        logger.logMethod()
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: ActionCallback) {
        logger.logMethod()
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    /**
     * Clears both lock flags and releases the activity orientation. The camera binding itself
     * stays in place, tied to the lifecycle owner.
     */
    override fun stopCamera() {
        lockedForPicture = false
        lockPictureFlag = false

        // Only an Activity context can have its orientation changed; other contexts are left
        // alone.
        when (val activity = context) {
            is Activity -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        orientationListener.disable()
    }

    /**
     * Switches the torch; this does nothing before the camera is bound.
     */
    override fun isFlashEnabled(use: Boolean) {
        camera?.cameraControl?.enableTorch(use)
    }

    /**
     * Takes effect at once: disabling drops the detector, and enabling creates it if it is absent.
     */
    override fun setUsePinchToZoom(usePinchToZoom: Boolean) {
        pinchZoomEnabled.set(usePinchToZoom)
        setupPinchZoom()
    }

    /**
     * Stored only. The scale type is applied on the next attach, the overlays are sized at the
     * next bind, and the finder maths read it for each frame.
     */
    override fun setPreviewMode(previewMode: PreviewMode) {
        this.previewMode = previewMode
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    /**
     * Changes the lens and reloads the supported sizes. startCamera reads lensFacing when it next
     * runs, so a camera that is already bound keeps its lens.
     */
    @Throws(CameraAccessException::class)
    override fun setCameraModule(cameraModule: CameraFacing) {
        cameraFacing = cameraModule
        // Both front variants select the front lens; they differ only in how the preview and
        // frames are mirrored.
        lensFacing = when (cameraModule) {
            CameraFacing.BACK -> CameraSelector.LENS_FACING_BACK
            CameraFacing.FRONT, CameraFacing.FRONT_MIRRORED -> CameraSelector.LENS_FACING_FRONT
        }

        loadCameraSizes()
    }

    override val finderViewId: Int get() {
        return cameraViewConfig.finderViewId
    }

    override fun setCameraOpenCallback(cameraOpenCallback: EventListener) {
        this.cameraOpenCallback = cameraOpenCallback
    }

    /**
     * Scales this whole view, including the preview and the touch square; it does not touch camera
     * zoom.
     */
    override fun setUiZoomLevel(zoomLevel: Float) {
        this.scaleX = zoomLevel
        this.scaleY = zoomLevel
    }

    /**
     * Linear zoom from 0 to 1 inclusive; any value outside that range throws
     * IllegalArgumentException.
     */
    override fun setOpticalZoomLevel(zoomLevel: Float) {
        if (zoomLevel >= 0.0 && zoomLevel <= 1) {
            camera?.let {
                val zoomState = it.cameraInfo.zoomState.value

                // Skips the call when the camera already reports this level. A missing zoom state
                // counts as 0, so requesting 0 in that case sends nothing.
                if ((zoomState?.linearZoom ?: 0f) != zoomLevel) {
                    it.cameraControl.setLinearZoom(zoomLevel)
                }
            }
        } else {
            throw IllegalArgumentException("Invalid zoom level value!")
        }
    }

    /**
     * Must be set before the camera starts, because startCamera reads it when building the preview
     * and analysis use cases.
     */
    fun setPreviewSize(previewSize: Size) {
        this.previewSize = previewSize
    }

    /**
     * Read only by startCamera, when it builds the capture use case.
     */
    fun setPictureSize(pictureSize: Size) {
        this.pictureSize = pictureSize
    }

    /**
     * Initialize CameraX, and prepare to bind the camera use cases
     */
    @SuppressLint("RestrictedApi", "UnsafeExperimentalUsageError")
    private fun startCamera() {
        // Logs the real screen size for diagnostics. This needs previewView to have a display,
        // which onAttachedToWindow checks before calling.
        val metrics = DisplayMetrics().also { previewView.display.getRealMetrics(it) }
        Log.d(TAG, "Screen metrics: ${metrics.widthPixels} x ${metrics.heightPixels}")

        // Initial rotation for all three use cases; later changes come through the display
        // listener and the orientation tracker.
        val rotation = previewView.display.rotation

        // CameraSelector
        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // CameraProvider
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // Everything below runs on the main executor once the provider future completes, so view
        // fields can be touched directly.
        cameraProviderFuture.addListener(Runnable {

            // CameraProvider
            val cameraProvider = cameraProviderFuture.get()

            // Preview
            val previewBuilder = Preview.Builder()
            // Without an explicit preview size, the target falls back to the view's measured size,
            // for example 1080 x 1920 for a full-screen portrait view.
            previewSize?.let {
                previewBuilder.setTargetResolution(it)
            } ?: run {
                previewBuilder.setTargetResolution(Size(measuredWidth, measuredHeight))
            }

            val preview = previewBuilder
                    // Set initial target rotation, we will have to call this again if rotation changes
                    // during the lifecycle of this use case
                .setTargetRotation(rotation)
                .build()

            // ImageCapture
            val captureBuilder = ImageCapture.Builder()
                .setCaptureMode(1)
                // Set initial target rotation, we will have to call this again if rotation changes
                // during the lifecycle of this use case
                .setTargetRotation(rotation)
                .setIoExecutor(cameraExecutor)
            // With no picture size set, CameraX picks the capture resolution.
            pictureSize?.let {
                captureBuilder.setTargetResolution(it)
            }

            imageCapture = captureBuilder.build()

            // ImageAnalysis
            val imageAnalysis = ImageAnalysis.Builder()
                .setTargetRotation(rotation)
                .setBackpressureStrategy(0)
                .setImageQueueDepth(3)
                .setTargetResolution(previewSize ?: Size(measuredWidth, measuredHeight))
                .build()
            // Frames go to FrameAnalyzer on analyzerExecutor, whose own drop logic skips
            // conversion while a previous frame is still in flight.
            imageAnalysis.setAnalyzer(analyzerExecutor, frameAnalyzer)
            // The local variable shares the property's name, so the property is set through the
            // qualified this.
            this@GalleroCameraXView.imageAnalysis = imageAnalysis

            // Must unbind the use-cases before rebinding them
            cameraProvider.unbindAll()
            // Any binding failure is logged and swallowed; camera then stays as it was, and
            // cameraOpenCallback is not fired.
            try {
                // Bind use cases to camera
                lifecycleOwner?.let {
                    // If no lifecycle owner is set and the context is not one, this whole block is
                    // skipped and the camera never binds.
                    camera = cameraProvider.bindToLifecycle(
                        it, cameraSelector, preview, imageCapture, imageAnalysis
                    )

                    // Attach the viewfinder's surface provider to preview use case
                    preview.setSurfaceProvider(previewView.surfaceProvider)

                    // This can be null right after binding. In that case the overlays are not
                    // sized and analysisResolution becomes null, which also suppresses front
                    // preview mirroring.
                    val cameraResolution = preview.attachedSurfaceResolution
                    cameraResolution?.let {
                        updateFinderOverlay(it)
                        layoutFinderOverlay(it)
                    }

                    analysisResolution = cameraResolution

                    // camera was assigned just above, so the non-null assertion holds here.
                    cameraInfo = CameraModule(
                        display,
                        camera!!.cameraInfo,
                        analysisResolution,
                        previewMode.toScaleType(),
                        width,
                        height
                    )

                    // continue observing orientation
                    if (lockedForPicture && !lockPictureFlag) {
                        // Sensor tracking resumes only when an orientation lock was requested
                        // without locking the picture.
                        orientationListener.enable()
                    }

                    // The observer from a previous startCamera run is replaced. It removes itself
                    // on ON_DESTROY.
                    lifecycleObserver?.let { old -> it.lifecycle.removeObserver(old) }
                    // Maps lifecycle start and stop to preview-started and preview-stopped
                    // notifications for every registered state listener.
                    val observer = object : LifecycleObserver {
                        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                        fun onDestroy(owner: LifecycleOwner) {
                            owner.lifecycle.removeObserver(this)
                        }

                        @OnLifecycleEvent(Lifecycle.Event.ON_START)
                        fun onStart(owner: LifecycleOwner) {
                            cameraStateCallbacks.forEach { it.onPreviewStarted() }
                        }

                        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                        fun onStop(owner: LifecycleOwner) {
                            cameraStateCallbacks.forEach { it.onPreviewStopped() }
                        }
                    }
                    lifecycleObserver = observer
                    it.lifecycle.addObserver(observer)


                    // Every touch is consumed. With pinch zoom on, a multi-finger gesture cancels
                    // any focus and feeds the scale detector; all other touches go to tap focus.
                    previewView.setOnTouchListener { view, event ->
                        if (pinchZoomEnabled.get()) {
                            if (event.pointerCount > 1) {
                                cancelFocus()
                                scaleDetector?.onTouchEvent(event)
                                return@setOnTouchListener true
                            }
                        }

                        handleTouchFocus(event)
                        true
                    }

                    cameraOpenCallback.onEvent()
                }
            } catch (exc: Exception) {
                logger.logException(exc)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Only ACTION_DOWN starts focus, so a drag or a lift does nothing here. The square is drawn
     * first, then a combined AF and AE action at the touch point, which auto-cancels after
     * FOCUS_TIMEOUT_SECONDS (5 s).
     */
    private fun handleTouchFocus(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (autoFocusOnTouch) {
                showTouchRect(event)

                val point = cameraInfo?.createPoint(event.x, event.y)
                point?.let {
                    val action = FocusMeteringAction.Builder(it, FocusMeteringAction.FLAG_AF)
                        .addPoint(point, FocusMeteringAction.FLAG_AE)
                        .setAutoCancelDuration(FOCUS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .build()

                    val future = camera?.cameraControl?.startFocusAndMetering(action)

                    future?.apply {
                        // The listener blocks on the future inside cameraExecutor, then posts the
                        // colour feedback to the UI thread.
                        addListener(focusRunnable(this, this@GalleroCameraXView, point), cameraExecutor)
                    }
                }
            }
        }
    }

    /**
     * Reads the camera's LENS_FACING characteristic and compares it to lensFacing; a camera that
     * reports none never matches.
     */
    private fun isLensFacingCamera(cameraId: String): Boolean {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val cameraPosition = characteristics.get(CameraCharacteristics.LENS_FACING)
        return cameraPosition != null && (cameraPosition == lensFacing)
    }

    /**
     * Sends the preview buffer size to the finder overlay if it is a CameraParametersConfigurator.
     * When CameraPreviewHelper reports the buffer as swapped for the current rotation, width and
     * height are passed in swapped order.
     */
    private fun updateFinderOverlay(cameraSize: Size) {
        (parent as? ViewGroup)?.let { parent ->
            parent.findViewById<View>(finderViewId)?.let { overlay ->
                if (overlay is CameraParametersConfigurator) {
                    val rotation = display.rotation
                    if (CameraPreviewHelper.isBufferSwapped(context, rotation)) {
                        overlay.setCameraParameters(
                            cameraSize.height,
                            cameraSize.width,
                            previewMode
                        )
                    } else {
                        overlay.setCameraParameters(
                            cameraSize.width,
                            cameraSize.height,
                            previewMode
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns the finder overlay's inner area, with padding removed, as fractions of the scaled
     * frame. Returns null when the parent is not a ViewGroup or the finder is missing or not
     * visible.
     */
    private fun computeFinderRectForParent(
        width: Int,
        height: Int,
        scaleType: PreviewMode
    ): RectF? {
        // the size of the pc is the parent size
        val pcWidth: Int
        val pcHeight: Int

        // the size of the preview view
        val viewWidth: Int
        val viewHeight: Int

        return (parent as? ViewGroup)?.let { parent ->
            (parent.findViewById<View>(finderViewId))?.let { finderView ->
                if (finderView.visibility != View.VISIBLE) return null
                pcWidth = parent.measuredWidth
                pcHeight = parent.measuredHeight

                val finderRect = Rect()
                finderView.getDrawingRect(finderRect)
                // Moves the finder's drawing rect into parent coordinates, so nesting depth does
                // not matter.
                parent.offsetDescendantRectToMyCoords(finderView, finderRect)
                finderRect.set(
                    finderRect.left + finderView.paddingLeft,
                    finderRect.top + finderView.paddingTop,
                    finderRect.right - finderView.paddingRight,
                    finderRect.bottom - finderView.paddingBottom
                )
                // Each value is the scale that makes the frame span the parent in that dimension;
                // FILL_IN scales by the larger one and FIT_IN by the smaller.
                val heightScale = pcHeight.toDouble() / height.toDouble()
                val widthScale = pcWidth.toDouble() / width.toDouble()

                val shouldFillWidth = when (scaleType) {
                    PreviewMode.FILL_IN -> heightScale <= widthScale
                    PreviewMode.FIT_IN -> heightScale > widthScale
                }

                // Example: a 1080 x 1440 frame in a 1080 x 2160 parent under FILL_IN has
                // heightScale 1.5 > widthScale 1, so viewWidth = 1620 and viewHeight = 2160.
                if (shouldFillWidth) {
                    viewHeight = (height * widthScale).toInt()
                    viewWidth = pcWidth
                } else {
                    viewWidth = (width * heightScale).toInt()
                    viewHeight = pcHeight
                }

                // Half the overflow on each side. In the example, leftOffset = 270 and topOffset =
                // 0, so a finder left edge at 100 maps to (100 + 270) / 1620 ≈ 0.23.
                val topOffset = (viewHeight - pcHeight) / 2
                val leftOffset = (viewWidth - pcWidth) / 2

                // Each edge is clamped to 0..1, so the result stays inside the frame.
                return RectF(
                    clampUnit((finderRect.left + leftOffset) / viewWidth.toFloat()),
                    clampUnit((finderRect.top + topOffset) / viewHeight.toFloat()),
                    clampUnit((finderRect.right + leftOffset) / viewWidth.toFloat()),
                    clampUnit((finderRect.bottom + topOffset) / viewHeight.toFloat())
                )
            }
        }
    }

    /**
     * Computes the part of the frame which is visible in the parent, relative to the frame size.
     */
    private fun computeFillRect(
        width: Int,
        height: Int,
        scaleType: PreviewMode
    ): RectF? {
        val parent = parent as? ViewGroup ?: return null

        // the size of the pc is the parent size
        val pcWidth = parent.measuredWidth
        val pcHeight = parent.measuredHeight

        val heightScale = pcHeight.toDouble() / height.toDouble()
        val widthScale = pcWidth.toDouble() / width.toDouble()

        // FIT_IN shows the whole frame, so the full unit rectangle is returned without further
        // maths.
        if (scaleType != PreviewMode.FILL_IN) {
            return RectF(0f, 0f, 1f, 1f)
        }

        // the size of the preview view
        val viewWidth: Int
        val viewHeight: Int

        // Same fill choice as FILL_IN in computeFinderRectForParent: scale by the larger ratio and
        // crop the other axis.
        if (heightScale > widthScale) {
            viewWidth = (width * heightScale).toInt()
            viewHeight = pcHeight
        } else {
            viewHeight = (height * widthScale).toInt()
            viewWidth = pcWidth
        }

        // Example: a 1080 x 1440 frame in a 1080 x 2160 parent gives viewWidth 1620 and leftOffset
        // 270. The visible part is then about 0.167 to 0.833 horizontally and 0 to 1 vertically.
        val leftOffset = (viewWidth - pcWidth) / 2
        val topOffset = (viewHeight - pcHeight) / 2

        return RectF(
            clampUnit(leftOffset / viewWidth.toFloat()),
            clampUnit(topOffset / viewHeight.toFloat()),
            clampUnit((viewWidth - leftOffset) / viewWidth.toFloat()),
            clampUnit((viewHeight - topOffset) / viewHeight.toFloat())
        )
    }

    /**
     * Maps the SDK preview mode onto PreviewView's centred fit and fill scale types.
     */
    private fun PreviewMode.toScaleType() = when (this) {
        PreviewMode.FIT_IN -> PreviewView.ScaleType.FIT_CENTER
        PreviewMode.FILL_IN -> PreviewView.ScaleType.FILL_CENTER
    }

    override fun addFrameHandler(frameHandler: PreviewFrameHandler) {
        frameAnalyzer.addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: PreviewFrameHandler) {
        frameAnalyzer.removeFrameHandler(frameHandler)
    }

    /**
     * Picks the first camera id whose lens matches lensFacing and reads its stream configuration;
     * the camera service may throw CameraAccessException.
     */
    @Throws(CameraAccessException::class)
    private fun loadCameraSizes() {
        val camera2Ids = cameraManager.cameraIdList
        val id = camera2Ids.firstOrNull {
            isLensFacingCamera(it)
        }

        id?.let { cameraId ->
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            val streamMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            supportedPreviewSizes = streamMap?.getOutputSizes(SurfaceHolder::class.java) ?: arrayOf()
            supportedPictureSizes = streamMap?.getOutputSizes(ImageReader::class.java) ?: arrayOf()
        }
    }

    /**
     * Returns silently when capture is not set up or the executor is shut down; no failure
     * callback is sent in those cases.
     */
    private fun takePicture() {
        if (imageCapture == null) return
        if(cameraExecutor.isShutdown) return
        // Captures into memory through a callback on cameraExecutor, not to a file.
        imageCapture?.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // After detach, the executor rejects new work, so the image is closed here to
                // release its buffer.
                if (cameraExecutor.isShutdown) {
                    image.close()
                    return
                }
                // Saving is queued on the same single-thread executor, so it runs after this
                // capture callback returns.
                cameraExecutor.execute(
                    ImageSaveTask(
                    image,
                    cameraExecutor,
                    object :
                        ImageSaveTask.Callback {
                        // Passes the finder corners from the most recently analysed frame, not
                        // ones derived from the captured image itself.
                        override fun onSuccess(imageData: ByteArray, rotation: Int) {
                            snapFlashView.showSnapFlash()

                            pictureCallbacks.forEach {
                                it.onPictureTaken(imageData, rotation, finderPoints)
                            }
                        }

                        // Both save and capture failures are reported to the take-picture
                        // callbacks; picture callbacks only hear about successes.
                        override fun onFailure(
                            code: ImageSaveTask.SaveError?,
                            message: String?,
                            cause: Throwable?
                        ) {
                            logger.warn(TAG, "Photo capture failed: $message")
                            logger.logException(cause)
                            notifyTakePictureCallbacks()
                        }
                    })
                )
            }

            override fun onError(exception: ImageCaptureException) {
                logger.warn(TAG, "Photo capture failed: ${exception.message}")
                logger.logException(exception)
                notifyTakePictureCallbacks()
            }
        })
    }

    /**
     * Every failure path ends here: the license check, a failed centre focus, and capture or save
     * errors.
     */
    private fun notifyTakePictureCallbacks() {
        takePictureCallbacks.forEach {
            it.onFailure()
        }
    }

    /**
     * Reverses onDetachedFromWindow. Shut executors are replaced, since a shut-down
     * ExecutorService cannot be restarted.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Forget the last applied rotation so that the next orientation event is propagated
        orientationListener.resetRotation()

        if (cameraExecutor.isShutdown) cameraExecutor = Executors.newSingleThreadExecutor()
        if (analyzerExecutor.isShutdown) analyzerExecutor = Executors.newSingleThreadExecutor()
        if (frameAnalyzerExecutor.isShutdown) frameAnalyzerExecutor = Executors.newSingleThreadExecutor()

        // A null handler delivers display events on the calling thread's looper, which here is the
        // main thread.
        displayManager.registerDisplayListener(displayListener, null)

        // Set up the camera and its use cases
        post {

            // Posted so the view is attached before the display is read; if the preview still has
            // no display, the camera is not started.
            previewView.display?.let { currentDisplay ->

                displayId = currentDisplay.displayId

                // The scale type is applied before binding, so the first frames already use the
                // chosen mode.
                previewView.scaleType = previewMode.toScaleType()
                startCamera()

                setupPinchZoom()

            }
        }

    }

    /**
     * shutdown lets tasks already queued finish but rejects new ones, which takePicture and the
     * analyzer detect through isShutdown.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        snapFlashView.cancelSnapAnimation()

        // Shut down our background executors
        cameraExecutor.shutdown()
        analyzerExecutor.shutdown()
        frameAnalyzerExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
        orientationListener.disable()
    }

    /**
     * Draws a 150-pixel square centred on the touch, extending FOCUS_RECT_HALF_SIZE on each side;
     * a touch at (400, 600) gives 325..475 by 525..675. Resetting the colour also restores full
     * alpha, which re-arms flashFinderFeedback.
     */
    private fun showTouchRect(event: MotionEvent) {
        finderPaint.color = ContextCompat.getColor(context, android.R.color.white)
        val x = event.x
        val y = event.y
        val touchRectHalfSize = FOCUS_RECT_HALF_SIZE

        finderRect =
            Rect((x - touchRectHalfSize).toInt(),
                 (y - touchRectHalfSize).toInt(),
                 (x + touchRectHalfSize).toInt(),
                 (y + touchRectHalfSize).toInt())

        invalidate()
    }

    /**
     * Drawn after the children, so the square sits on top of the preview.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val rect = finderRect
        if (rect != null) canvas.drawRect(rect, finderPaint)
    }

    /**
     * Locks to sensor landscape and records whether the picture is locked too; see
     * lockedForPicture.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockOrientationLandscape(lockPicture: Boolean) {
        when (val activity = context) {
            is Activity -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> {
                // Ignored
            }
        }
        lockedForPicture = true
        lockPictureFlag = lockPicture
    }

    /**
     * Portrait counterpart of lockOrientationLandscape, with the same flag handling.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockOrientationPortrait(lockPicture: Boolean) {
        when (val activity = context) {
            is Activity -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> {
                // Ignored
            }
        }
        lockedForPicture = true
        lockPictureFlag = lockPicture
    }

    /**
     * Centre focus with no capture afterwards; a failed focus only shows red feedback.
     */
    override fun focusAtCenterNoCallback() {
        focusAtCenter(null)
    }

    /**
     * Cancels any running focus and metering; this has no effect before binding.
     */
    override fun cancelFocus() {
        camera?.let { camera ->
            camera.cameraControl?.cancelFocusAndMetering()
        }
    }

    override fun <T : PreviewFrameHandler> getFrameHandler(clazz: Class<T>): T? {
        logger.logMethod()
        return frameAnalyzer.getFrameHandler(clazz)
    }

    /**
     * Idempotent: the detector is built once and reused for as long as pinch zoom stays enabled.
     */
    private fun setupPinchZoom() {
        if (!pinchZoomEnabled.get()) {
            scaleDetector = null
            return
        }

        if (scaleDetector == null) {
            val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

                // The new ratio is the current ratio times the gesture scale, clamped to the
                // camera's range. At 2.0 with scale 1.1 and range 1..8, the camera is set to 2.2.
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    camera?.let { camera ->
                        val zoomState: ZoomState? = camera.cameraInfo.zoomState.value

                        val previousRatio = zoomState?.zoomRatio ?: 0f
                        val minRatio = zoomState?.minZoomRatio ?: 0f
                        val maxRatio = zoomState?.maxZoomRatio ?: 0f

                        scaleDetector?.let { scaleDetector ->
                            val scaleFactor = scaleDetector.scaleFactor
                            var correctionFactor = 0f

                            // An event is applied when nothing was applied last time or when its
                            // sign matches the previous factor. Otherwise it is skipped, and
                            // pinchScale resets to 0 so the next event applies.
                            if (pinchScale == 0f || !scalesMismatch(scaleFactor, pinchScale)) {
                                camera.cameraControl.setZoomRatio(
                                    max(minRatio, min(previousRatio * scaleFactor, maxRatio))
                                )
                                correctionFactor = scaleFactor
                            }
                            pinchScale = correctionFactor
                        }
                    }

                    return true
                }

                private fun scalesMismatch(scaleFactor: Float, pinchScale: Float) =
                    Math.signum(scaleFactor) != Math.signum(pinchScale)
            }

            scaleDetector = ScaleGestureDetector(context, scaleListener)
        }
    }

    /**
     * Focuses and meters at the centre of the preview view. If cameraInfo is not set yet, nothing
     * happens and the callback is never called.
     */
    private fun focusAtCenter(autofocusCallback: AutofocusCallback?) {
        val point = cameraInfo?.createPoint(
            (previewView.measuredWidth / 2).toFloat(),
            (previewView.measuredHeight / 2).toFloat()
        )
        point?.let {
            val action = FocusMeteringAction.Builder(it, FocusMeteringAction.FLAG_AF)
                .addPoint(it, FocusMeteringAction.FLAG_AE)
                .setAutoCancelDuration(FOCUS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()

            val future = camera?.cameraControl?.startFocusAndMetering(action)

            future?.apply {
                addListener(
                        autofocusRunnable(
                                future,
                                this@GalleroCameraXView,
                                point,
                                autofocusCallback
                        ),
                        cameraExecutor)
            }
        }
    }

    /**
     * Completion logic for centre focus. Success or a null result calls onFocusComplete on the UI
     * thread and shows green. Failure or an exception shows red and, if a callback was given,
     * reports capture failure.
     */
    private fun autofocusRunnable(
        future: ListenableFuture<FocusMeteringResult>,
        cameraView: GalleroCameraXView,
        point: MeteringPoint,
        autofocusCallback: AutofocusCallback?
    ): Runnable {
        return Runnable {
            try {
                // Blocks the cameraExecutor thread until the focus action finishes or is
                // cancelled.
                val result = future.get()
                if (result == null || result.isFocusSuccessful) {
                    autofocusCallback?.apply {
                        cameraView.post {
                            onFocusComplete()
                        }
                    }

                    cameraView.post { flashFinderFeedback(true) }
                } else {
                    cameraView.post { flashFinderFeedback(false) }
                    if (autofocusCallback != null) cameraView.post { notifyTakePictureCallbacks() }
                }

            } catch (e: Exception) {
                logger.logException(e)
                cameraView.post { flashFinderFeedback(false) }
                if (autofocusCallback != null) cameraView.post { notifyTakePictureCallbacks() }
            }
        }
    }

    /**
     * Same as autofocusRunnable but for tap focus: it only gives colour feedback and starts no
     * capture.
     */
    private fun focusRunnable(
        future: ListenableFuture<FocusMeteringResult>,
        cameraView: GalleroCameraXView,
        point: MeteringPoint
    ): Runnable {
        return Runnable {
            try {
                val result = future.get()
                if (result == null || result.isFocusSuccessful) {
                    cameraView.post { flashFinderFeedback(true) }
                } else {
                    cameraView.post { flashFinderFeedback(false) }
                }
            } catch (e: Exception) {
                logger.logException(e)
                cameraView.post { flashFinderFeedback(false) }
            }
        }
    }

    /**
     * Does nothing without a touch square. A white square turns green or red and is hidden 1000 ms
     * later; a square already coloured by an earlier result is hidden at once.
     */
    private fun flashFinderFeedback(success: Boolean) {
        if (finderRect != null) {
            if (finderPaint.color != android.graphics.Color.WHITE) {
                // Zero alpha hides the square while keeping finderRect, so dispatchDraw still
                // draws it, invisibly.
                finderPaint.alpha = 0
                invalidate()
            } else {
                finderPaint.color = if (success) {
                    ContextCompat.getColor(context, android.R.color.holo_green_light)
                } else {
                    ContextCompat.getColor(context, android.R.color.holo_red_light)
                }

                invalidate()

                this@GalleroCameraXView.postDelayed({
                    if (finderPaint.color != android.graphics.Color.WHITE) {
                        finderPaint.alpha = 0
                        invalidate()
                    }
                }, TOUCH_FEEDBACK_DURATION_MS.toLong())
            }
        }
    }

    /**
     * Sizes the first direct child that is a PolygonOverlay to the preview area; does nothing if
     * there is none.
     */
    private fun layoutFinderOverlay(resolution: Size) {
        val firstOrNull = this.children.firstOrNull { it is PolygonOverlay }

        val viewAsPolygonOverlay = firstOrNull

        firstOrNull?.let {
            layoutPolygonView(this, viewAsPolygonOverlay!!, resolution)
        }
    }

    /**
     * Turns the fit or fill scale from CameraPreviewHelper into equal margins on opposite sides.
     * The pair's first value scales the width and its second the height; when the buffer is not
     * swapped, the measured sides are crossed.
     */
    private fun layoutPolygonView(container: View, polygonView: View, resolution: Size) {

        val scale = when (previewMode) {
            PreviewMode.FIT_IN -> CameraPreviewHelper.computeFitScale(container, polygonView, resolution)
            PreviewMode.FILL_IN -> CameraPreviewHelper.computeFillScale(container, polygonView, resolution)
        }
        val widthScale = scale.first.toFloat()
        val heightScale = scale.second.toFloat()

        val width = polygonView.measuredWidth
        val height = polygonView.measuredHeight

        val viewHeight: Float
        val viewWidth: Float

        val display = display!!
        val rotation = display.rotation
        if (CameraPreviewHelper.isBufferSwapped(context, rotation)) {
            viewWidth = width * widthScale
            viewHeight = height * heightScale
        } else {
            viewWidth = height * heightScale
            viewHeight = widthScale * width
        }

        val layoutParams = polygonView.layoutParams as ConstraintLayout.LayoutParams

        // Example: a width of 1000 and a viewWidth of 800 give 100-pixel left and right margins; a
        // larger view gives negative margins.
        val hMargin = ((width - viewWidth) / 2).toInt()
        val vMargin = ((height - viewHeight) / 2).toInt()

        layoutParams.apply {
            rightMargin = hMargin
            leftMargin = hMargin
            bottomMargin = vMargin
            topMargin = vMargin
        }

        polygonView.layoutParams = layoutParams
    }

    /**
     * Finder corners as 0..1 fractions, written on the frame-analysis thread and read when a
     * picture is saved; empty when no finder is visible.
     */
    private var finderPoints: List<PointF> = emptyList()

    /**
     * Decodes NV21 to a bitmap, flips it with a -1 y scale (which reverses the row order), and
     * re-encodes it at the same size. Both bitmaps are recycled before returning.
     */
    private fun mirrorFrame(frame: ByteArray, width: Int, height: Int): ByteArray {
        val bitmap = YuvImageConverter.nv21ToBitmap(frame, width, height, 0)
        val matrix = Matrix()
        matrix.preScale(1f, -1f)

        val change = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        val data = Nv21Encoder.encode(change, width, height)
        bitmap.recycle()
        change.recycle()
        return data
    }

    /**
     * Does nothing unless PreviewView has a TextureView child, which the COMPATIBLE mode set in
     * init provides.
     */
    private fun mirrorPreview(resolution: Size) {
        previewView.children.toList()
            .firstOrNull { it is TextureView }
            ?.let {
                mirrorTexture(resolution, it as TextureView)
            }
    }

    /**
     * setTransform replaces the previous matrix, so repeated calls do not stack the flip.
     */
    private fun mirrorTexture(resolution: Size, textureView: TextureView) {
        val matrix = Matrix()
        // Mirrors horizontally. x maps to the texture view width - x, so with width 1080, x = 0
        // becomes 1080.
        matrix.setScale(-1f, 1f)
        matrix.postTranslate(textureView.width.toFloat(), 0f)
        textureView.setTransform(matrix)
    }

    /**
     * Drops frames while one is still being handled, and converts each accepted frame to NV21. On
     * frameAnalyzerExecutor it then attaches the finder and fill rectangles before offering the
     * frame to each handler.
     */
    inner class FrameAnalyzer : ImageAnalysis.Analyzer {

        /**
         * Registered frame handlers.
         */
        private val frameHandlers = LinkedHashSet<PreviewFrameHandler>()

        /**
         * Nro. of currently analyzed frames.
         */
        private val analyzingCount = AtomicInteger(0)

        /**
         * @return true if there are ongoing frame analyses, false - otherwise.
         */
        private fun isAnalyzing(): Boolean {
            // At most one frame is in flight: a count of 1 or more makes analyze drop new frames.
            return analyzingCount.get() >= 1
        }

        @SuppressLint("RestrictedApi")
        override fun analyze(image: ImageProxy) {
            // If there are no frame handlers, then we won't convert the frame data - in order to save the performance
            // When there are analyzers taking long for frame analysis,
            // then leaving frames will not converted to bytes further and not be added to the analysis queue
            if (isAnalyzing() || frameHandlers.isEmpty()) {
                image.close()
                return
            }
            // Every path after this increment must decrement the count again, otherwise
            // isAnalyzing stays true and all later frames are dropped.
            analyzingCount.incrementAndGet()

            val info = image.imageInfo
            val rotation = info.rotationDegrees

            val width = image.width
            val height = image.height
            // The bytes are copied out before close, since an ImageProxy's planes are no longer
            // usable once it is closed.
            val nv21 = YuvImageConverter.imageToNv21(image)
            image.close()

            val frame = when (cameraFacing) {
                CameraFacing.FRONT_MIRRORED -> mirrorFrame(nv21, width, height)
                else -> nv21
            }

            // After detach no task can be queued, so the count is released here.
            if (frameAnalyzerExecutor.isShutdown) {
                analyzingCount.decrementAndGet()
                return
            }

            frameAnalyzerExecutor.execute {
                var finderRect: Rect? = null
                var fillRect: RectF? = RectF(0f, 0f, 1f, 1f)

                var rotatedWidth: Int = width
                var rotatedHeight: Int = height

                // The rotated size is the frame as it appears on screen: at 0 or 180 degrees the
                // longer side is the width, otherwise the shorter. A 640 x 480 frame at 90 becomes
                // 480 x 640.
                when (rotation) {
                    0, 180 -> {
                        rotatedWidth = if (width < height) height else width
                        rotatedHeight = if (width < height) width else height
                    }
                    else -> {
                        rotatedWidth = if (width > height) height else width
                        rotatedHeight = if (width > height) width else height
                    }
                }

                val relativeFinderRect: RectF? = computeFinderRectForParent(rotatedWidth, rotatedHeight, previewMode)
                fillRect = computeFillRect(rotatedWidth, rotatedHeight, previewMode)

                // Example: a relative finder of (0.1, 0.2, 0.9, 0.8) on a 480 x 640 rotated frame
                // gives Rect(48, 128, 432, 512).
                relativeFinderRect?.let { _relativeFinderRect ->
                    val absoluteX = rotatedWidth * _relativeFinderRect.left
                    val absoluteY = rotatedHeight * _relativeFinderRect.top
                    finderRect = Rect(
                        absoluteX.toInt(),
                        absoluteY.toInt(),
                        (rotatedWidth * _relativeFinderRect.right).toInt(),
                        (rotatedHeight * _relativeFinderRect.bottom).toInt()
                    )

                    // Safefty: we need to check bounds
                    // if finder overlay doesn't fit in preview frame bounds, we will skip sending frame
                    finderRect?.let { _finderRect ->
                        if (_finderRect.left < 0 ||
                                _finderRect.left > rotatedWidth ||
                                _finderRect.top < 0 ||
                                _finderRect.top > rotatedHeight ||
                                _finderRect.right < 0 ||
                                _finderRect.right > rotatedWidth ||
                                _finderRect.bottom < 0 ||
                                _finderRect.bottom > rotatedHeight ||
                                _finderRect.width() <= 0 ||
                                _finderRect.height() <= 0
                        ) {
                            // The frame is skipped, and finderPoints keeps its previous value.
                            logger.warn("Camera",
                                        "Finder overlay layout does not fit to the Camera preview frame.")
                            analyzingCount.decrementAndGet()
                            return@execute
                        }
                        else {
                            // Corners run clockwise from top-left, as fractions, for the picture
                            // callbacks.
                            finderPoints = listOf(
                                    PointF(_relativeFinderRect.left, _relativeFinderRect.top),
                                    PointF(_relativeFinderRect.right, _relativeFinderRect.top),
                                    PointF(_relativeFinderRect.right, _relativeFinderRect.bottom),
                                    PointF(_relativeFinderRect.left, _relativeFinderRect.bottom)
                            )
                        }
                    }
                } ?: run {
                    // With no visible finder, frames are still delivered, with a null finderRect.
                    finderPoints = emptyList()
                }

                // Handlers get a snapshot taken under the lock, so adds and removes during
                // analysis do not affect this frame. any stops at the first handler that returns
                // true.
                synchronized(frameHandlers) { frameHandlers.toList() }.any { handler ->
                    handler.handleFrame(
                        PreviewFrameHandler.PreviewFrame(
                                frame,
                                width,
                                height,
                                rotation,
                                finderRect,
                                fillRect,
                                finderStrokeWidth,
                                finderCornerRadius,
                        )
                    )
                }

                analyzingCount.decrementAndGet()
            }
        }

        /**
         * Get frame handler of specified class among existing handlers.
         *
         * @return frame handler or null, if missing.
         */
        fun <T : PreviewFrameHandler> getFrameHandler(clazz: Class<T>): T? {
            // Matches the exact runtime class, not subclasses, and returns the first match in
            // insertion order.
            var result: PreviewFrameHandler? = null
            for (frameHandler in frameHandlers) {
                if (frameHandler.javaClass == clazz) {
                    result = frameHandler
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as T?
        }

        /**
         * Adds frame handler.
         */
        fun addFrameHandler(frameHandler: PreviewFrameHandler) {
            synchronized(frameHandlers) {
                frameHandlers.add(frameHandler)
            }
        }

        /**
         * Remove frame handler.
         */
        fun removeFrameHandler(frameHandler: PreviewFrameHandler) {
            synchronized(frameHandlers) {
                frameHandlers.remove(frameHandler)
            }
        }
    }

    /**
     * Limits a fraction to 0..1: -0.2 becomes 0 and 1.3 becomes 1.
     */
    private fun clampUnit(rectCoordinates: Float): Float {
        var clamped = rectCoordinates
        if (clamped < 0) {
            clamped = 0f
        } else if (clamped > 1) {
            clamped = 1f
        }
        return clamped
    }

    /**
     * Sensor-driven rotation updates for capture and analysis, delivered at the fastest sensor
     * rate while enabled.
     */
    inner class OrientationTracker(context: Context?) :
        OrientationEventListener(context, SensorManager.SENSOR_DELAY_FASTEST) {

        private var isEnabled = false
        private var lastRotation = -1

        init {
            // Starts disabled; only startCamera turns it on.
            disable()
        }

        /**
         * -1 matches no quadrant, so the next reading is applied even if the quadrant has not
         * changed; onAttachedToWindow calls this.
         */
        fun resetRotation() {
            lastRotation = -1
        }

        override fun enable() {
            isEnabled = true
            super.enable()
        }

        override fun disable() {
            isEnabled = false
            super.disable()
        }

        fun isEnabled(): Boolean { return isEnabled }

        override fun onOrientationChanged(orientation: Int) {
            // Readings are ignored until a camera is bound, and whenever the device cannot report
            // orientation.
            if (camera == null || !canDetectOrientation()) {
                return
            }

            if (orientation == ORIENTATION_UNKNOWN) {
                return
            }

            val validRotation = toQuadrant(orientation)

            if (validRotation == lastRotation) {
                return
            }

            // Device orientation runs opposite to display rotation: a device turned to 90 degrees
            // maps to ROTATION_270, and 270 maps to ROTATION_90.
            val rotation = when (validRotation) {
                90 -> Surface.ROTATION_270
                180 -> Surface.ROTATION_180
                270 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }

            logger.info(TAG, "Rotation changed: $rotation")

            imageCapture?.setTargetRotation(rotation)
            imageAnalysis?.setTargetRotation(rotation)

            lastRotation = validRotation
        }

        /**
         * Snaps a reading to the step less than 45 degrees away. Readings exactly 45 degrees
         * between steps, or 315 and above, fall back to 0. For example, 100 gives 90 and 315 gives
         * 0.
         */
        private fun toQuadrant(
            rotation: Int
        ): Int {
            for (candidate in ROTATION_STEPS) {
                if (abs(rotation - candidate) < 45) {
                    return candidate
                }
            }
            return 0
        }
    }

    /**
     * Called on the UI thread after a successful centre focus.
     */
    interface AutofocusCallback {
        fun onFocusComplete()
    }


    companion object {
        private const val DEFAULT_LENS_FACING = CameraSelector.LENS_FACING_BACK
        private val ROTATION_STEPS = intArrayOf(0, 90, 180, 270)
        /**
         * Milliseconds a green or red focus square stays visible before it is hidden.
         */
        private const val TOUCH_FEEDBACK_DURATION_MS = 1000
        /**
         * Half the side of the touch square in pixels, giving a 150-pixel square.
         */
        private const val FOCUS_RECT_HALF_SIZE = 75
        /**
         * Seconds after which a focus and metering action cancels itself.
         */
        private const val FOCUS_TIMEOUT_SECONDS = 5L
        private const val TAG = "GalleroCameraXView"
    }
}
