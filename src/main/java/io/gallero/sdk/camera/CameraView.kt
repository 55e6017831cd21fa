/*
 * Shows the camera preview with touch-to-focus, pinch and programmatic zoom, and hands each NV21
 * preview frame to registered frame handlers on a single background thread. Frames arrive in
 * PreviewFrameDispatcher.onPreviewFrame, get orientation and finder-crop data computed from the
 * view layout, are passed to handlers in registration order until one reports the frame handled,
 * and are then returned to the camera as callback buffers. Focus runs on the UI thread: a touch or
 * autoFocus() sets isFocusing, onAutoFocus clears it, and a delayed task restores continuous
 * focus. Preview work only runs between onResume() and onPause(), and startPreview() must prepare
 * the frame buffers before the base class starts the preview.
 */
package io.gallero.sdk.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.commonsware.cwac.camera.DeviceProfile
import com.commonsware.cwac.camera.PictureTransaction
import sdk.shared.core.ui.R
import app.camera.CameraSettings
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import io.gallero.sdk.ui.camera.preview.Nv21Encoder
import io.gallero.sdk.ui.camera.preview.YuvImageConverter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Extends the CWAC camera view, whose cameraHost is cast to ScanCameraView throughout to read the
 * preview mode and camera facing and to publish the finder corners. Those casts throw
 * ClassCastException if a different host is installed.
 */
class CameraView(context: Context) : com.commonsware.cwac.camera.CameraView(context) {

    companion object {

        /**
         * Delay before an unfinished auto focus is abandoned and continuous focus is restored.
         */
        private const val FOCUS_RESET_DELAY_MS = 5_000
        /**
         * A successful focus newer than this makes autoFocus() report completion without focusing
         * again.
         */
        private const val AUTO_FOCUS_IDLE_MS = 3_000

        /**
         * Delay after startPreview() before the focus parameters are reset to continuous focus.
         */
        private const val PARAMETER_UPDATE_DELAY_MS = 1_000
        /**
         * How long the green or red focus rectangle stays visible before it is hidden.
         */
        private const val FEEDBACK_DELAY_MS = 1000

        /**
         * Used in two units: as half the side of the touch rectangle in view pixels, and as half
         * the side of the default focus area in camera area coordinates.
         */
        private const val FOCUS_AREA_HALF_SIZE = 75

        /**
         * Weight given to every Camera.Area built here. It also scales the normalized coordinates
         * in toFocusCoordinate.
         */
        private const val FOCUS_AREA_WEIGHT = 1000

        /**
         * FOCUS_MIN and FOCUS_MAX bound the -1000..1000 coordinate space that Camera.Area
         * rectangles use.
         */
        private const val FOCUS_MIN = -1_000
        private const val FOCUS_MAX = 1_000

        private const val SCENE_MODE_TEXT = "text"

        private const val FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    //----------------------------------------------------------------------------------------------
    // Internal variables

    private var camera: Camera? = null
    /**
     * A Handler() built without arguments binds to the looper of the thread that constructs the
     * view. The delayed focus reset posted through it runs on that thread.
     */
    private val focusHandler = Handler()
    /**
     * Posted both on focusHandler and on the view itself, so each place that cancels it has to
     * remove it from the queue it was posted to.
     */
    private val resetParametersTask: Runnable = Runnable { resetFocusParameters() }
    /**
     * Set to the current time when a focus succeeds and to 0 when one fails, so a failed focus can
     * be retried at once.
     */
    private var lastAutoFocusTime = 0L
    private var focusPoints: List<PointF> = emptyList()
    private var autoFocusOnTouch: Boolean = true

    /**
     * True from the start of an auto focus until onAutoFocus or cancelAutoFocus. While it is true,
     * isAutoFocusAvailable() returns false.
     */
    private var isFocusing = false
    /**
     * Set by onResume and cleared by onPause. It gates startPreview, stopPreview and
     * restartPreview.
     */
    private var isStarted = false

    private val focusPaint = Paint()
    /**
     * The touch rectangle in view pixels. It is drawn in dispatchDraw and turned into the focus
     * area. startPreview sets it back to null.
     */
    private var focusRect: Rect? = null

    private val previewBuffer = PreviewFrameDispatcher()
    private val logger: Logger = LoggerFactory.getLogger()

    /**
     * Both callbacks use no-op defaults so callers never need null checks. The setters map null
     * back to these defaults.
     */
    private var autoFocusCallback: AutoFocusCallback = AutoFocusCallback.DEFAULT
    private var cameraOpenCallback: EventListener = EventListener.EMPTY

    /**
     * The minimum finder size in pixels, copied into every PreviewFrame handed to handlers.
     */
    private val minFinderWidth: Int = context.resources.getDimensionPixelSize(R.dimen.min_finder_width)
    private val minFinderHeight: Int = context.resources.getDimensionPixelSize(R.dimen.min_finder_height)

    //----------------------------------------------------------------------------------------------
    // Finder view

    private var finderViewId: Int = -1

    //----------------------------------------------------------------------------------------------
    // Camera attribute variables
    private var isZoomPending: Boolean = false
    /**
     * Atomic because it is read in onTouchEvent and written through setUsePinchToZoom.
     */
    private val usePinchToZoom: AtomicBoolean = AtomicBoolean(true)

    /**
     * -1 means no level has been requested, and applyOpticalZoom then does nothing. Otherwise it
     * is a fraction of the camera's maximum zoom step.
     */
    private var opticalZoomLevel = -1f

    //----------------------------------------------------------------------------------------------
    // Pinch-to-zoom detector

    private var scaleDetector: ScaleGestureDetector? = null

    //----------------------------------------------------------------------------------------------
    // Preview frame dispatcher

    inner class PreviewFrameDispatcher : FrameHandlerRegistry, Camera.PreviewCallback {

        /**
         * The raw preview size captured by prepareFrames. Buffer sizing, flipping and every
         * PreviewFrame use it.
         */
        private var frameWidth: Int = 0
        private var frameHeight: Int = 0

        /**
         * Counts frames accepted for processing that releaseFrame has not yet returned. Both the
         * increment and the decrement run as executor tasks, so they keep queue order.
         */
        private val pendingFrames: AtomicInteger = AtomicInteger(0)

        /**
         * Insertion order is the dispatch order. Adding a handler that is already present has no
         * effect.
         */
        private val frameHandlers: MutableSet<PreviewFrameHandler> = LinkedHashSet()

        /**
         * One worker thread with an unbounded queue runs every frame task in FIFO order. Because
         * of that order, a frame's dispatch tasks always finish before its release task.
         * DiscardPolicy silently drops tasks the executor rejects, for example after shutdown.
         */
        private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                ThreadFactory { runnable ->
                    val thread = Thread(runnable)
                    thread.name = "FRAME_DISPATCHER"
                    thread
                },
                ThreadPoolExecutor.DiscardPolicy()
        )

        /**
         * Matches the exact runtime class only, so a subclass of clazz is not found. It returns
         * the first match in registration order, or null.
         */
        override fun <T : PreviewFrameHandler> findFrameHandler(clazz: Class<T>): T? {
            logger.logMethod()
            frameHandlers.forEach { handler ->
                if (handler.javaClass == clazz) {
                    return (handler as T?)
                }
            }
            return null
        }

        override fun removeFrameHandler(frameHandler: PreviewFrameHandler) {
            logger.logMethod()
            synchronized(frameHandlers) {
                frameHandlers.remove(frameHandler)
            }
        }

        override fun addFrameHandler(frameHandler: PreviewFrameHandler) {
            logger.logMethod()
            synchronized(frameHandlers) {
                frameHandlers.add(frameHandler)
            }
        }

        /**
         * Detaches the preview callback when the view pauses. prepareFrames registers it again on
         * the next preview start.
         */
        @Synchronized
        fun clearPreviewCallback() {
            this@CameraView.setPreviewCallback(null)
        }

        @Synchronized
        fun prepareFrames(frameWidth: Int, frameHeight: Int) {
            // The callback is cleared before the size fields change, so a frame of the old size is
            // never processed with the new dimensions.
            this@CameraView.setPreviewCallbackSync(null as Camera.PreviewCallback?)
            this.frameWidth = frameWidth
            this.frameHeight = frameHeight
            // When this returns false, no callback or buffers are registered, so no frames reach
            // the handlers.
            if (needsCallbackBuffers()) {
                this@CameraView.setPreviewCallbackSync(this)
                // Two buffers are passed to addCallbackBufferSync, each sized for one NV21 frame of the new preview
                // size.
                this@CameraView.addCallbackBufferSync(createFrameBuffer(frameWidth, frameHeight))
                this@CameraView.addCallbackBufferSync(createFrameBuffer(frameWidth, frameHeight))
            }
        }

        /**
         * The executor is never recreated here. After this call processPreviewFrame returns early
         * for every frame.
         */
        fun shutdown() {
            executor.shutdown()
        }

        /**
         * A null frame is ignored. A frame arriving while another is pending goes straight back to
         * addCallbackBuffer, the same call releaseFrame uses.
         */
        @Synchronized
        override fun onPreviewFrame(frame: ByteArray?, camera: Camera) {
            // When a frame is already counted as pending, the new buffer goes straight back to the
            // camera. At most one accepted frame is in processing at a time once its increment
            // task has run.
            frame?.let {
                if (hasPendingFrames()) {
                    this@CameraView.addCallbackBuffer(frame)
                    logger.log("Camera", "Frame rejected - too many frames in processing")
                    return
                }

                synchronized(frameHandlers) {
                    processPreviewFrame(it)
                }
            }
        }

        /**
         * Queues the pending-count increment first, then the frame task. The frame task computes
         * the crop data, queues one dispatch task per handler and finally queues the release task.
         */
        private fun processPreviewFrame(frame: ByteArray) {
            if (executor.isShutdown) {
                return
            }

            try {
                executor.execute(Runnable {
                    logger.logMethod()

                    pendingFrames.incrementAndGet()
                })

                executor.execute(Runnable {
                    // Shared by all dispatch tasks of this frame. Once a handler sets it to true,
                    // the remaining handlers skip the frame.
                    val isDone = AtomicBoolean(false)
                    // The size fields are copied when the task runs, so every handler of this
                    // frame sees the same values even if prepareFrames changes the fields later.
                    val frameWidth = frameWidth
                    val frameHeight = frameHeight
                    // Front-camera frames get 180 degrees added. For example, a displayOrientation
                    // of 90 gives 270, and 270 gives (270+180)%360 = 90.
                    val displayAngle = if (shouldMirrorFrame()) {
                        (displayOrientation + 180) % 360
                    } else {
                        displayOrientation
                    }
                    var crop: Rect? = null
                    // The full frame (0,0)-(1,1) is the default. It stays the default when camera
                    // parameters are null, and becomes null if calculatePreviewRect finds no
                    // ViewGroup grandparent.
                    var relativePreviewRect: RectF? = RectF(0f, 0f, 1f, 1f)

                    cameraParameters?.let { parameters ->
                        val previewSize = parameters.previewSize

                        // Swap preview width & height if necessary
                        val previewWidth: Int
                        val previewHeight: Int

                        // At 0 or 180 degrees the width is the longer side, otherwise the shorter
                        // one. For example, a 1280x720 preview at 90 degrees becomes width 720 and
                        // height 1280, so the crop matches the upright layout.
                        if (displayAngle == 0 || displayAngle == 180) {
                            previewWidth = if (previewSize.width < previewSize.height) previewSize.height else previewSize.width
                            previewHeight = if (previewSize.width < previewSize.height) previewSize.width else previewSize.height
                        } else {
                            previewWidth = if (previewSize.width > previewSize.height) previewSize.height else previewSize.width
                            previewHeight = if (previewSize.width > previewSize.height) previewSize.width else previewSize.height
                        }

                        // Check if finder view contains valid rect
                        val newCamera = cameraHost as ScanCameraView
                        val previewMode = newCamera.previewMode
                        // A normalized finder rectangle in the upright preview space, or null when
                        // there is no usable finder view.
                        val crop2 = calculateFinderRect(previewWidth, previewHeight, previewMode)

                        // Check if preview view contains valid rect (relative)
                        relativePreviewRect = calculatePreviewRect(previewWidth, previewHeight, previewMode)

                        if (crop2 != null) {
                            // Scales the normalized finder bounds to pixels of the
                            // orientation-adjusted preview. With width 720, a left of 0.1 becomes
                            // 72.
                            crop = Rect(
                                    (crop2.left * previewWidth).toInt(),
                                    (crop2.top * previewHeight).toInt(),
                                    (crop2.right * previewWidth).toInt(),
                                    (crop2.bottom * previewHeight).toInt()
                            )

                            val left = crop!!.left
                            val top = crop!!.top
                            val right = crop!!.right
                            val bottom = crop!!.bottom

                            // A crop that is outside the preview or has no area drops the whole
                            // frame. No handler receives it, but releaseFrame still returns the
                            // buffer and lowers the pending count.
                            if (left < 0 || left > previewWidth ||
                                    top < 0 || top > previewHeight ||
                                    right < 0 || right > previewWidth ||
                                    bottom < 0 || bottom > previewHeight ||
                                    crop!!.width() <= 0 || crop!!.height() <= 0) {

                                logger.log("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                                releaseFrame(frame, isDone)
                                return@Runnable
                            }

                            // Publishes the normalized finder corners to the host clockwise from
                            // top-left. When there is no finder, the host gets an empty list.
                            newCamera.finderRectF = listOf(
                                    PointF(
                                            crop2.left,
                                            crop2.top
                                    ),
                                    PointF(
                                            crop2.right,
                                            crop2.top
                                    ),
                                    PointF(
                                            crop2.right,
                                            crop2.bottom
                                    ),
                                    PointF(
                                            crop2.left,
                                            crop2.bottom
                                    )
                            )
                        } else {
                            newCamera.finderRectF = emptyList()
                        }
                    }

                    // For FRONT_MIRRORED the handlers receive a flipped copy. The original buffer
                    // is still what releaseFrame hands back to the camera.
                    val processedFrame = if ((cameraHost as ScanCameraView).cameraFacing == CameraFacing.FRONT_MIRRORED) {
                        flipFrame(frame)
                    } else {
                        frame
                    }

                    // Holding the handler lock while queuing keeps add and remove from changing
                    // the set during iteration. The handlers themselves run later, outside the
                    // lock.
                    synchronized(frameHandlers) {
                        frameHandlers.forEach { frameHandler ->
                            dispatchFrame(isDone, frameHandler, processedFrame, frameWidth, frameHeight, displayAngle, crop, relativePreviewRect)
                        }
                    }

                    // Queued after every dispatch task, so on the single worker thread the buffer
                    // returns to the camera only after all handlers of this frame have run or
                    // skipped.
                    releaseFrame(frame, isDone)
                })
            } catch (e: Exception) {
                logger.logException(e)
            }
        }

        /**
         * This is the only place the pending count goes down and the buffer goes back to addCallbackBuffer.
         */
        private fun releaseFrame(frame: ByteArray, isDone: AtomicBoolean) {
            if (!executor.isShutdown) {
                try {
                    executor.execute(Runnable {
                        logger.logMethod()

                        // The frame is released whether or not a handler reported it as
                        // handled.
                        pendingFrames.decrementAndGet()
                        this@CameraView.addCallbackBuffer(frame)
                    })
                } catch (e: Exception) {
                    logger.logException(e)
                }
            }
        }

        // NV21 buffer for one preview frame
        private fun createFrameBuffer(frameWidth: Int, frameHeight: Int): ByteArray {
            // NV21 uses 12 bits per pixel, so a 640x480 frame needs 640*480*12/8 = 460800 bytes.
            return ByteArray(frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8)
        }

        /**
         * Decodes the raw NV21 frame to a bitmap, mirrors it top to bottom with a y-scale of -1 in
         * unrotated sensor coordinates, and encodes it back to NV21. Both bitmaps are recycled
         * after encoding.
         */
        private fun flipFrame(frame: ByteArray): ByteArray {
            val bitmap = YuvImageConverter.nv21ToBitmap(frame, frameWidth, frameHeight, 0)
            val matrix = Matrix()
            matrix.preScale(1f, -1f)
            val flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, frameWidth, frameHeight, matrix, true)
            val nv21Data = Nv21Encoder.encode(flippedBitmap, frameWidth, frameHeight)
            bitmap.recycle()
            flippedBitmap.recycle()
            return nv21Data
        }

        private fun needsCallbackBuffers(): Boolean {
            // Device detection comes from the CWAC DeviceProfile. The same CyanogenMod check also
            // skips the JPEG quality setting in configurePictureParameters.
            val deviceProfile = DeviceProfile.getInstance(this@CameraView.context)
            return !deviceProfile.isCyanogenMod()
        }

        private fun hasPendingFrames(): Boolean {
            return pendingFrames.get() >= 1
        }

        /**
         * True only for a front-facing sensor, and then either in FRONT_MIRRORED mode or when the
         * display orientation is 90 or 270.
         */
        private fun shouldMirrorFrame(): Boolean {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(this@CameraView.cameraHost.getCameraId(), cameraInfo)
            if (cameraInfo.facing == FACING_FRONT) {
                if ((cameraHost as ScanCameraView).cameraFacing == CameraFacing.FRONT_MIRRORED) return true
                if (this@CameraView.displayOrientation % 180 != 0) return true
            }
            return false
        }

        private fun dispatchFrame(
                isDone: AtomicBoolean,
                handler: PreviewFrameHandler,
                frame: ByteArray,
                width: Int,
                height: Int,
                displayOrientation: Int,
                crop: Rect?,
                relativePreviewRect: RectF?
        ) {
            if (!executor.isShutdown) {
                try {
                    executor.execute(Runnable {
                        // Skips the handler once an earlier handler of this frame has returned
                        // true.
                        if (isDone.get()) {
                            return@Runnable
                        }

                        val handled = handler.handleFrame(
                                PreviewFrameHandler.PreviewFrame(
                                        frame,
                                        width,
                                        height,
                                        displayOrientation,
                                        crop,
                                        relativePreviewRect,
                                        minFinderWidth,
                                        minFinderHeight
                                )
                        )
                        // Records this handler's result. A later handler only runs when this one
                        // returned false.
                        isDone.set(handled)
                    })
                } catch (e: Exception) {
                    logger.logException(e)
                }
            }
        }
    }

    init {
        // Touch rectangles start white. showFocusResult uses "still white" to tell a pending focus
        // from one already shown.
        focusPaint.color = resources.getColor(android.R.color.white)
        focusPaint.style = Paint.Style.STROKE
        focusPaint.strokeWidth = resources.getDimension(R.dimen.focus_stroke_width)
        focusPaint.isAntiAlias = true
    }

    //----------------------------------------------------------------------------------------------
    // Private methods

    private fun Float.toFocusCoordinate(): Int =
            times(FOCUS_AREA_WEIGHT)
                    .times(2)
                    .plus(FOCUS_MIN)
                    .roundToInt()
                    .coerceAtMost(FOCUS_MAX)
                    .coerceAtLeast(FOCUS_MIN)

    /**
     * Returns the finder view's content area, without padding, as fractions of the scaled preview.
     * The finder view is searched in the grandparent, and the grandparent's measured size is the
     * visible box. It returns null with no ViewGroup grandparent, no finder id, or a missing or
     * non-visible finder.
     */
    private fun calculateFinderRect(previewWidth: Int, previewHeight: Int, previewMode: PreviewMode): RectF? {
        parent?.parent?.let { parent ->
            if (parent !is ViewGroup) {
                return null
            }

            if (finderViewId == -1) {
                return null
            }

            val finderView = parent.findViewById<View>(finderViewId)

            if (finderView == null || finderView.visibility != View.VISIBLE) {
                return null
            }

            val boxWidth = parent.measuredWidth
            val boxHeight = parent.measuredHeight

            val clipBoundsRect = Rect()
            finderView.getDrawingRect(clipBoundsRect)
            // Converts the finder bounds into the grandparent's coordinate space, so they can be
            // compared with the box size.
            parent.offsetDescendantRectToMyCoords(finderView, clipBoundsRect)

            val finderRect = Rect(
                    clipBoundsRect.left + finderView.paddingLeft,
                    clipBoundsRect.top + finderView.paddingTop,
                    clipBoundsRect.right - finderView.paddingRight,
                    clipBoundsRect.bottom - finderView.paddingBottom
            )

            var viewWidth: Int
            var viewHeight: Int

            val heightRatio = boxHeight / previewHeight.toDouble()
            val widthRatio = boxWidth / previewWidth.toDouble()

            // FILL_IN scales the preview by the larger ratio so it covers the box and overflows.
            // The other mode scales by the smaller ratio so it fits with bars. In FIT_IN the
            // offsets below are negative and shift the finder into the smaller image.
            if (previewMode == PreviewMode.FILL_IN) {
                if (heightRatio > widthRatio) {
                    viewHeight = boxHeight
                    viewWidth = (previewWidth * heightRatio).toInt()
                } else {
                    viewWidth = boxWidth
                    viewHeight = (previewHeight * widthRatio).toInt()
                }
            } else {
                if (heightRatio > widthRatio) {
                    viewHeight = (previewHeight * widthRatio).toInt()
                    viewWidth = boxWidth
                } else {
                    viewWidth = (previewWidth * heightRatio).toInt()
                    viewHeight = boxHeight
                }
            }
            // Half of the overflow on each axis. For example, a 1125-wide scaled preview in a
            // 1080-wide box gives (1125-1080)/2 = 22 pixels cut off each side.
            val cropXOffset = (viewWidth - boxWidth) / 2
            val cropYOffset = (viewHeight - boxHeight) / 2

            // Each edge is shifted by the crop offset, divided by the scaled preview size and
            // clamped to 0..1. A finder that extends past the preview is therefore cut at its
            // edge.
            val top = ((finderRect.top + cropYOffset).toFloat() / viewHeight).coerceIn(0f, 1f)
            val left = ((finderRect.left + cropXOffset).toFloat() / viewWidth).coerceIn(0f, 1f)
            val bottom = ((finderRect.bottom + cropYOffset).toFloat() / viewHeight).coerceIn(0f, 1f)
            val right = ((finderRect.right + cropXOffset).toFloat() / viewWidth).coerceIn(0f, 1f)

            return RectF(left, top, right, bottom)
        }

        return null
    }

    /**
     * Gives the part of the preview that is visible in the box, as fractions. In FILL_IN, a
     * 720x1280 preview in a 1080x2000 box scales by 2000/1280 = 1.5625 to 1125x2000. That gives a
     * horizontal offset of 22 and horizontal fractions of about 0.02 to 0.98. Other modes show the
     * whole frame.
     */
    private fun calculatePreviewRect(previewWidth: Int, previewHeight: Int, previewMode: PreviewMode): RectF? {
        parent?.parent?.let { parent ->
            if (parent !is ViewGroup) {
                return null
            }

            val boxWidth = parent.measuredWidth
            val boxHeight = parent.measuredHeight

            var viewWidth: Int
            var viewHeight: Int

            val heightRatio = boxHeight / previewHeight.toDouble()
            val widthRatio = boxWidth / previewWidth.toDouble()

            val previewRect: RectF

            if (previewMode == PreviewMode.FILL_IN) {
                if (heightRatio > widthRatio) {
                    viewHeight = boxHeight
                    viewWidth = (previewWidth * heightRatio).toInt()
                } else {
                    viewWidth = boxWidth
                    viewHeight = (previewHeight * widthRatio).toInt()
                }
                val cropYOffset = (viewHeight - boxHeight) / 2
                val cropXOffset = (viewWidth - boxWidth) / 2

                val top = (cropYOffset.toFloat() / viewHeight).coerceIn(0f, 1f)
                val left = (cropXOffset.toFloat() / viewWidth).coerceIn(0f, 1f)
                val bottom = ((viewHeight - cropYOffset).toFloat() / viewHeight).coerceIn(0f, 1f)
                val right = ((viewWidth - cropXOffset).toFloat() / viewWidth).coerceIn(0f, 1f)

                previewRect = RectF(left, top, right, bottom)
            } else {
                previewRect = RectF(0f, 0f, 1f, 1f)
            }

            return previewRect
        }

        return null
    }

    /**
     * Posted on the view's own queue, so onPause can remove it before it runs.
     */
    private fun scheduleParameterReset() {
        postDelayed(resetParametersTask, PARAMETER_UPDATE_DELAY_MS.toLong())
    }

    private fun configurePictureParameters(params: Camera.Parameters) {
        // Picture size is chosen by the camera host. The "text" scene mode is used only when the
        // device lists it.
        val pictureSize = cameraHost.getPictureSize(null, params)
        params.setPictureSize(pictureSize.width, pictureSize.height)
        params.pictureFormat = ImageFormat.JPEG

        val profile = cameraHost.getDeviceProfile()

        if (!profile.isCyanogenMod()) {
            params.jpegQuality = 100
        }

        params.supportedSceneModes?.let { modes ->
            if (SCENE_MODE_TEXT in modes) {
                params.sceneMode = SCENE_MODE_TEXT
            }
        }
    }

    /**
     * Gives a finder view that implements CameraParametersConfigurator the orientation-adjusted
     * preview size and the host's preview mode. It uses the same width and height swap as the
     * frame path.
     */
    private fun updateFinderParameters(previewSize: Camera.Size) {
        parent?.parent?.let { parent ->
            if (parent !is ViewGroup) {
                return
            }

            if (finderViewId == -1) {
                return
            }

            val finderView = parent.findViewById<View>(finderViewId)

            if (finderView == null || finderView !is CameraParametersConfigurator) {
                return
            }

            val displayOrientation = displayOrientation
            var previewWidth: Int
            var previewHeight: Int

            if (displayOrientation == 0 || displayOrientation == 180) {
                previewWidth = if (previewSize.width < previewSize.height) previewSize.height else previewSize.width
                previewHeight = if (previewSize.width < previewSize.height) previewSize.width else previewSize.height
            } else {
                previewWidth = if (previewSize.width > previewSize.height) previewSize.height else previewSize.width
                previewHeight = if (previewSize.width > previewSize.height) previewSize.width else previewSize.height
            }

            finderView.setCameraParameters(previewWidth, previewHeight, (cameraHost as ScanCameraView).previewMode)
        }
    }

    /**
     * Builds a 150-pixel square centered on the touch, resets the paint to opaque white, and
     * starts a focus that uses this rectangle as its area.
     */
    private fun startTouchFocus(event: MotionEvent) {
        focusPaint.color = resources.getColor(android.R.color.white)
        val x = event.x
        val y = event.y
        val focusArea = FOCUS_AREA_HALF_SIZE
        focusRect = Rect(
                (x - focusArea).toInt(),
                (y - focusArea).toInt(),
                (x + focusArea).toInt(),
                (y + focusArea).toInt()
        )
        invalidate()
        autoFocus()
    }

    /**
     * Mirrors a TextureView preview horizontally. Scaling x by -1 moves the image left of the
     * origin, and the translation shifts it back by the width that is actually drawn. That width
     * is the container width, or the preview width times the vertical scale when shouldCropPreview
     * is true.
     */
    private fun applyMirrorTransform(cameraView: View, textureView: TextureView) {
        val previewWidth: Int
        val previewHeight: Int

        // Swap preview width & height if necessary
        if (displayOrientation == 0 || displayOrientation == 180) {
            previewWidth = if (previewSize.width < previewSize.height) previewSize.height else previewSize.width
            previewHeight = if (previewSize.width < previewSize.height) previewSize.width else previewSize.height
        } else {
            previewWidth = if (previewSize.width > previewSize.height) previewSize.height else previewSize.width
            previewHeight = if (previewSize.width > previewSize.height) previewSize.width else previewSize.height
        }

        val containerWidth = cameraView.measuredWidth
        val containerHeight = cameraView.measuredHeight

        val previewScaleVert = containerHeight / previewHeight.toDouble()
        var previewScaleHorz = containerWidth / previewWidth.toDouble()

        val needsCrop = shouldCropPreview(previewScaleVert, previewScaleHorz)

        val horizontalMirrorShift = if (needsCrop) (previewWidth * previewScaleVert).toFloat() else containerWidth.toFloat()

        val matrix = Matrix()
        // mirror the camera preview horizontally
        matrix.setScale(-1f, 1f)
        // shift the preview back to the visible area
        matrix.postTranslate(horizontalMirrorShift, 0f)

        textureView.setTransform(matrix)
    }

    /**
     * Builds a new one-element list on every read. The touch rectangle wins, then the box around
     * focusPoints, then a 150x150 area at the center of the camera coordinate space.
     */
    private val areas: List<Camera.Area>
        get() {
            val sensitivity = FOCUS_AREA_WEIGHT
            val focusRect = focusRect

            val areaRect =
                    if (focusRect != null) {
                        // Touch pixels become fractions of the view size, then camera coordinates.
                        // With a 1000-pixel-wide view and a touch at x = 500, the edges 425 and
                        // 575 become -150 and 150.
                        val left = (focusRect.left.toFloat() / getWidth()).toFocusCoordinate()
                        val top = (focusRect.top.toFloat() / getHeight()).toFocusCoordinate()
                        val right = (focusRect.right.toFloat() / getWidth()).toFocusCoordinate()
                        val bottom = (focusRect.bottom.toFloat() / getHeight()).toFocusCoordinate()
                        Rect(left, top, right, bottom)
                    } else if (focusPoints.isNotEmpty()) {
                        // The bounds start inverted at 1 and 0 so the first point sets them. The
                        // area spans the full vertical extent of the points but is always 0.15
                        // wide around their horizontal center.
                        var yMin = 1f
                        var yMax = 0f

                        var xMin = 1f
                        var xMax = 0f
                        for (point in focusPoints) {
                            xMin = min(point.x, xMin)
                            xMax = max(point.x, xMax)

                            yMin = min(point.y, yMin)
                            yMax = max(point.y, yMax)
                        }

                        val xCenter = (xMax + xMin) / 2
                        val deltaX = 0.075f

                        val left = (xCenter - deltaX).toFocusCoordinate()
                        val top = yMin.toFocusCoordinate()
                        val right = (xCenter + deltaX).toFocusCoordinate()
                        val bottom = yMax.toFocusCoordinate()

                        Rect(left, top, right, bottom)
                    } else {
                        Rect(
                                -FOCUS_AREA_HALF_SIZE,
                                -FOCUS_AREA_HALF_SIZE,
                                FOCUS_AREA_HALF_SIZE,
                                FOCUS_AREA_HALF_SIZE
                        )
                    }

            val cameraArea = Camera.Area(areaRect, sensitivity)
            val areas = ArrayList<Camera.Area>()
            areas.add(cameraArea)
            return areas
        }

    /**
     * When the rectangle is still white, it turns green or red and is hidden after
     * FEEDBACK_DELAY_MS. When it already shows a result, it is hidden at once by setting alpha to
     * 0. The next startTouchFocus makes it visible again, because setting the color also resets
     * the alpha.
     */
    private fun showFocusResult(success: Boolean) {
        if (focusRect != null) {
            if (focusPaint.color != Color.WHITE) {
                focusPaint.alpha = 0
                invalidate()
                return
            } else {
                focusPaint.color = ContextCompat.getColor(
                        context,
                        if (success) android.R.color.holo_green_light else android.R.color.holo_red_light
                )
                invalidate()
                postDelayed(
                        {
                            if (focusPaint.color != Color.WHITE) {
                                focusPaint.alpha = 0
                                invalidate()
                            }
                        },
                        FEEDBACK_DELAY_MS.toLong()
                )
            }
        }
    }

    /**
     * True for FILL_IN when the vertical scale is larger, or for FIT_IN when it is smaller. That
     * is the case where the drawn preview is as tall as the container, so its width is the preview
     * width times the vertical scale.
     */
    private fun shouldCropPreview(previewScaleVert: Double, previewScaleHorz: Double): Boolean {
        val previewMode = (cameraHost as ScanCameraView).previewMode
        return previewMode == PreviewMode.FILL_IN && previewScaleVert > previewScaleHorz || previewMode == PreviewMode.FIT_IN && previewScaleVert < previewScaleHorz
    }

    /**
     * Only a TextureView widget can take a transform matrix. Other preview widgets are left as
     * they are.
     */
    private fun updateTextureTransform() {
        if (previewStrategy.getWidget() != null) {
            if (previewStrategy.getWidget() is TextureView) {
                applyMirrorTransform(parent as View, previewStrategy.getWidget() as TextureView)
            }
        }
    }

    private fun applyFocusAndMeteringAreas(parameters: Camera.Parameters) {
        // Devices that report zero supported areas get no area. The same area list is used for
        // both focus and metering.
        if (parameters.maxNumFocusAreas > 0) {
            parameters.focusAreas = areas
        }
        if (parameters.maxNumMeteringAreas > 0) {
            parameters.meteringAreas = areas
        }
    }

    /**
     * Turning pinch zoom off drops the detector. Turning it on creates one only if none exists
     * yet, so repeated calls keep the same instance.
     */
    private fun updatePinchZoomDetector() {
        if (!usePinchToZoom.get()) {
            scaleDetector = null
            return
        }

        if (scaleDetector == null) {
            scaleDetector = ScaleGestureDetector(
                    context,
                    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        override fun onScale(detector: ScaleGestureDetector): Boolean {
                            val zoomScale = detector.scaleFactor

                            // The zoom is posted to the view's handler. When the view is not
                            // attached, the handler is null and the gesture step is ignored.
                            handler?.post {
                                camera?.let { camera ->
                                    try {
                                        val cameraParameters = camera.parameters
                                        val zoomStep = cameraParameters.zoom
                                        val zoomRatios = cameraParameters.zoomRatios

                                        val approximatePreviousSteppedFactor = zoomRatios[zoomStep] * zoomScale
                                        // zoom ratios is a list of values from 100 to "maxZoom",
                                        // per step
                                        val newStepRatio = zoomRatios.reduce { bestRatio, ratio ->
                                            if (Math.abs(approximatePreviousSteppedFactor.toInt() - bestRatio) <
                                                    Math.abs(approximatePreviousSteppedFactor.toInt() - ratio)) bestRatio else ratio
                                        }
                                        val newZoomStep = zoomRatios.indexOf(newStepRatio)

                                        zoomTo(newZoomStep).onComplete(Runnable {
                                            // After the zoom finishes, the camera's current
                                            // parameters are written back through the base class
                                            // so its stored parameters include the new zoom.
                                            setCameraParametersSync(camera.parameters)
                                        }).go()
                                    } catch (e: RuntimeException) {
                                        logger.log(
                                                "Camera",
                                                "getCameraParameters(). Could not work with camera parameters."
                                        )
                                    }
                                }
                            }

                            return true
                        }
                    }
            )
        }
    }

    /**
     * Converts the stored fraction to a zoom step, for example 0.5 of a maxZoom of 30 gives step
     * 15. Smooth zoom is started on the camera directly. Otherwise the step goes into params,
     * which startPreview then applies.
     */
    private fun applyOpticalZoom(parameters: Camera.Parameters) {
        if (opticalZoomLevel == -1f) return

        camera?.let { camera ->
            val zoomStep = parameters.zoom
            val newZoomStep = (parameters.maxZoom * opticalZoomLevel).toInt()

            if (newZoomStep != zoomStep && parameters.isZoomSupported) {
                if (parameters.isSmoothZoomSupported) {
                    camera.startSmoothZoom(newZoomStep)
                } else {
                    parameters.zoom = newZoomStep
                }
            }
        }
    }

    /**
     * Cancels any running focus first, which also clears isFocusing. It then applies continuous
     * focus, and a RuntimeException from the camera is only logged.
     */
    fun resetFocusParameters() {
        logger.logMethod()
        cancelAutoFocus()
        try {
            val camParams = cameraParameters
            CameraSettings.enableContinuousFocus(camParams)
            setCameraParameters(camParams)
        } catch (e: RuntimeException) {
            logger.logException(e)
        }
    }

    //----------------------------------------------------------------------------------------------
    // View/Camera lifecycle methods

    override fun autoFocus() {
        logger.logMethod()

        // Auto focus is skipped, and the callback still fires, when a successful focus happened
        // under 3 seconds ago or isAutoFocusAvailable() is false.
        post(Runnable {
            // The check runs inside the posted task, so it sees the focus state on the UI thread
            // at execution time rather than at call time.
            if (System.currentTimeMillis() - lastAutoFocusTime < AUTO_FOCUS_IDLE_MS || !isAutoFocusAvailable()) {
                autoFocusCallback.onAutoFocusComplete()
                return@Runnable
            }

            // Replaces any earlier reset, so a focus that never completes falls back to continuous
            // focus after FOCUS_RESET_DELAY_MS.
            focusHandler.removeCallbacks(resetParametersTask)
            focusHandler.postDelayed(resetParametersTask, FOCUS_RESET_DELAY_MS.toLong())

            // While this is true, isAutoFocusAvailable() returns false, which blocks a second concurrent focus.
            isFocusing = true

            try {
                val camParams = cameraParameters

                CameraSettings.enableAutoFocus(camParams)
                applyFocusAndMeteringAreas(camParams)

                // The focus mode and areas are applied before the base class triggers the focus,
                // so the focus uses the new areas.
                setCameraParameters(camParams)
                super@CameraView.autoFocus()
            } catch (e: RuntimeException) {
                logger.logException(e)
            }
        })
    }

    override fun cancelAutoFocus() {
        logger.logMethod()
        super.cancelAutoFocus()
        isFocusing = false
        focusHandler.removeCallbacks(resetParametersTask)
        // Posted, so a rectangle that is still white turns red, and a result already showing is
        // hidden.
        post(Runnable { showFocusResult(false) })
    }

    override fun isAutoFocusAvailable(): Boolean {
        logger.logMethod()
        return super.isAutoFocusAvailable() && !isFocusing
    }

    /**
     * The focus rectangle is drawn after the children, so it appears above the preview.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        focusRect?.let {
            canvas.drawRect(it, focusPaint)
        }
    }

    override fun onCameraOpen(camera: Camera) {
        logger.logMethod()
        super.onCameraOpen(camera)
        // Kept so zoom and shutter-sound calls can reach the camera directly.
        this.camera = camera
        // The open callback is delivered on the UI thread.
        post(Runnable {
            cameraOpenCallback.onEvent()
        })
    }

    override fun onPause() {
        logger.logMethod()
        // Only the copy posted on the view's queue is removed here. The copy posted on
        // focusHandler is removed by autoFocus, cancelAutoFocus and onAutoFocus.
        removeCallbacks(resetParametersTask)
        super.onPause()
        isStarted = false
        previewBuffer.clearPreviewCallback()
    }

    override fun onResume() {
        logger.logMethod()
        super.onResume()
        isStarted = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updatePinchZoomDetector()
    }

    /**
     * The result is shown and the reset cancelled only when this view started the focus. The focus
     * time and the completion callback are updated for every result.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.logMethod()

        post(Runnable {
            if (isFocusing) {
                showFocusResult(success)
                focusHandler.removeCallbacks(resetParametersTask)
                isFocusing = false
                super@CameraView.onAutoFocus(success, camera)
            }
            lastAutoFocusTime = if (success) System.currentTimeMillis() else 0
            autoFocusCallback.onAutoFocusComplete()
        })
    }

    override fun onDetachedFromWindow() {
        logger.logMethod()
        super.onDetachedFromWindow()

        // Stops the frame executor. Tasks already queued still run, and new frames are no longer
        // processed.
        previewBuffer.shutdown()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A touch with two or more pointers cancels focus and goes only to the zoom detector, so
        // pinching never starts a touch focus.
        if (usePinchToZoom.get() && event.pointerCount > 1) {
            cancelAutoFocus()
            scaleDetector?.onTouchEvent(event)
            return true
        }

        // A touch focus starts only on the first finger down, while no focus is running, and when
        // touch focus is enabled.
        if (event.action == MotionEvent.ACTION_DOWN && isAutoFocusAvailable() &&
                autoFocusOnTouch &&
                event.pointerCount == 1) {
            startTouchFocus(event)
            return true
        }

        return super.onTouchEvent(event)
    }

    override fun restartPreview() {
        logger.logMethod()

        // Restart is skipped while paused or before camera parameters exist.
        if (isStarted && cameraParameters != null) {
            super.restartPreview()
        }
    }

    override fun startPreview() {
        logger.logMethod()

        // The steps below run only between onResume() and onPause().
        if (isStarted) {
            // Clears the previous session's focus state so the first area is the centered default.
            focusPoints = emptyList()
            focusRect = null
            isFocusing = false

            cameraParameters?.let { camParams ->
                configurePictureParameters(camParams)
                applyFocusAndMeteringAreas(camParams)
                applyOpticalZoom(camParams)
                // Picture, area and zoom settings are applied synchronously before the preview
                // starts.
                setCameraParametersSync(camParams)

                // Only plain FRONT facing mirrors the TextureView. FRONT_MIRRORED frames are
                // flipped in the frame dispatcher instead.
                if ((cameraHost as ScanCameraView).cameraFacing == CameraFacing.FRONT) {
                    updateTextureTransform()
                }

                val size = previewSize

                if (size != null) {
                    // Buffers are prepared before super.startPreview().
                    previewBuffer.prepareFrames(size.width, size.height)
                    // The finder update is posted, so it runs later on the UI thread rather than
                    // during startPreview.
                    post(Runnable {
                        updateFinderParameters(size)
                    })
                }

                super.startPreview()
            }

            // Scheduled even when camera parameters are null.
            scheduleParameterReset()
        }
    }

    override fun stopPreview() {
        logger.logMethod()
        if (isStarted) {
            super.stopPreview()
        }
    }

    override fun takePicture(xact: PictureTransaction) {
        logger.logMethod()
        super.takePicture(xact)
    }

    //----------------------------------------------------------------------------------------------
    // Api calls implementation

    fun setCameraOpenCallback(cameraOpenCallback: EventListener?) {
        logger.logMethod()
        this.cameraOpenCallback = cameraOpenCallback ?: EventListener.EMPTY
    }

    /**
     * Exposes only handler registration, not the dispatcher's buffer and lifecycle methods.
     */
    fun getPreviewBuffer(): FrameHandlerRegistry = previewBuffer

    fun addPictureCallback(pictureCallback: PictureCallback) {
        logger.logMethod()
        (cameraHost as ScanCameraView).addPictureCallback(pictureCallback)
    }

    fun removePictureCallback(pictureCallback: PictureCallback) {
        logger.logMethod()
        (cameraHost as ScanCameraView).removePictureCallback(pictureCallback)
    }

    @RequiresApi(api = 17)
    fun setShutterSound(enabled: Boolean) {
        logger.logMethod()

        // Runs on the UI thread and changes the sound only when the camera reports it can disable
        // it. It does nothing when the view has no handler or no camera is open.
        handler?.post {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraHost.getCameraId(), info)

            camera?.let {
                if (info.canDisableShutterSound) {
                    try {
                        it.enableShutterSound(enabled)
                    } catch (e: RuntimeException) {
                        Log.e(this::class.java.simpleName, "Could not work with camera?", e)
                    }
                }
            }
        }
    }

    fun setOpticalZoomLevel(zoomLevel: Float) {
        // The level is stored even when no camera is open, so startPreview() applies it on the next start.
        opticalZoomLevel = zoomLevel

        handler?.post {
            camera?.let { camera ->
                try {
                    val cameraParameters = camera.parameters
                    val zoomStep = cameraParameters.zoom
                    // The level is a fraction of maxZoom. For example, 0.5 with a maxZoom of 60
                    // gives step 30. If that step is already current, no zoom is started.
                    val newZoomStep = (cameraParameters.maxZoom * zoomLevel).toInt()

                    if (newZoomStep != zoomStep) {
                        zoomTo(newZoomStep).onComplete(Runnable {
                            setCameraParametersSync(camera.parameters)
                        }).go()
                    }
                } catch (e: RuntimeException) {
                    logger.log(
                            "Camera",
                            "getCameraParameters(). Could not work with camera parameters."
                    )
                }
            }
        }

    }

    /**
     * Takes effect on the next startPreview, where the mirror transform is chosen. Frames pick it
     * up from the next frame on.
     */
    fun setCameraModule(cameraModule: CameraFacing) {
        (cameraHost as ScanCameraView).cameraFacing = cameraModule
    }

    fun setAutofocusCallback(autofocusCallback: AutoFocusCallback?) {
        logger.logMethod()
        this.autoFocusCallback = autofocusCallback ?: AutoFocusCallback.DEFAULT
    }

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    /**
     * -1 means no finder view. In that case no crop is computed and the host gets an empty finder
     * list.
     */
    fun setFinderViewId(@IdRes finderViewId: Int) {
        this.finderViewId = finderViewId
    }

    /**
     * Rebuilds or drops the detector at once, so the change applies to the next gesture.
     */
    fun setUsePinchToZoom(usePinchToZoom: Boolean) {
        this.usePinchToZoom.set(usePinchToZoom)
        updatePinchZoomDetector()
    }

    //----------------------------------------------------------------------------------------------
    // Interfaces

    interface AutoFocusCallback {
        fun onAutoFocusComplete()

        companion object {
            val DEFAULT: AutoFocusCallback = object : AutoFocusCallback {
                override fun onAutoFocusComplete() {}
            }
        }
    }
}
