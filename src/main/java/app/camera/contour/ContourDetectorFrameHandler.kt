/*
 * Runs a contour detector on each NV21 preview frame and fans the outcome out to registered
 * FrameHandler listeners. handleFrame checks the enabled flag and the EdgeDetection license, and a
 * missing license sends out a Failure. It then pushes the required page aspect ratios and the
 * visible rect into the detector, rotated by the frame orientation, and runs detection. Finally it
 * refines the status against the finder rectangle and wraps everything in a DetectedFrame. Frame
 * processing locks the instance, while listener changes lock the listener set.
 */
package app.camera.contour

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import app.constants.LicenseException
import k.d.b.license.SapManagerHolder
import app.device.PolygonUtils
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import app.resources.R
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.ResultCallback
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.core.contourdetector.PageAspectRatio
import io.gallero.sdk.ui.camera.CameraView
import java.util.Collections
import kotlin.jvm.JvmStatic

/**
 * Analyses camera frames and tries to detect document borders/contours on image captured from preview.
 */
class ContourDetectorFrameHandler(
        context: Context,
        private val contourDetector: ContourDetector
) : PreviewFrameHandler {

    companion object {
        @JvmStatic
        fun obtain(cameraView: CameraView, detector: ContourDetector): ContourDetectorFrameHandler {
            val attachedHandler = cameraView.getFrameHandler(ContourDetectorFrameHandler::class.java)
            val result = attachedHandler ?: run {
                ContourDetectorFrameHandler((cameraView as View).context, detector)
            }
            cameraView.addFrameHandler(result)
            return result
        }
    }

    /**
     * Snapshot of one frame's detection, passed to every listener through dispatchResult.
     */
    class DetectedFrame {
        @JvmField
        val detectionResult: DetectionResult
        @JvmField
        val frameOrientation: Int
        @JvmField
        val frameWidth: Int
        @JvmField
        val frameHeight: Int
        @JvmField
        val polygon: List<PointF>
        @JvmField
        val detectionScore: Double
        @JvmField
        val finderRect: Rect?
        @JvmField
        val requiredPageAspectRatios: List<PageAspectRatio>?

        @Deprecated("please use {@link DetectedFrame#DetectedFrame(DetectionResult, List, int, int, int, double, Rect, List)}")
        constructor(
                detectionResult: DetectionResult,
                polygon: List<PointF>?,
                frameOrientation: Int,
                frameWidth: Int,
                frameHeight: Int
        ) {
            this.detectionResult = detectionResult
            this.frameOrientation = frameOrientation
            this.frameWidth = frameWidth
            this.frameHeight = frameHeight
            // unmodifiableList wraps without copying and throws NullPointerException on null, so a
            // list must be passed despite the nullable type.
            this.polygon = Collections.unmodifiableList(polygon)
            // The deprecated form carries no score, finder rect or aspect ratios.
            this.detectionScore = 0.0
            this.finderRect = null
            this.requiredPageAspectRatios = null
        }

        constructor(
                detectionResult: DetectionResult,
                polygon: List<PointF>?,
                frameOrientation: Int,
                frameWidth: Int,
                frameHeight: Int,
                detectionScore: Double,
                finderRect: Rect?,
                requiredPageAspectRatios: List<PageAspectRatio>?
        ) {
            this.detectionResult = detectionResult
            this.frameOrientation = frameOrientation
            this.frameWidth = frameWidth
            this.frameHeight = frameHeight
            this.polygon = Collections.unmodifiableList(polygon)
            this.detectionScore = detectionScore
            this.finderRect = finderRect
            this.requiredPageAspectRatios = requiredPageAspectRatios
        }
    }

    /**
     * onResult's Boolean is or-combined across all listeners by dispatchResult.
     */
    interface FrameHandler : ResultCallback<DetectedFrame, LicenseException>

    abstract class BaseFrameHandler : FrameHandler

    /**
     * mutableSetOf keeps insertion order, so listeners are called in registration order, and
     * registering the same listener twice keeps one entry.
     */
    private val handlers = mutableSetOf<FrameHandler>()

    private val sapManager: SapManager = SapManagerHolder.getInstance()
    private val logger: Logger = LoggerFactory.getLogger()

    /**
     * Pixel margins resolved once from dimension resources and compared with pixel edge distances
     * in isTooSmall and isOffCenter.
     */
    private val tooSmallMargin = context.resources.getDimensionPixelSize(R.dimen.too_small_margin)
    private val offCenterMargin = context.resources.getDimensionPixelSize(R.dimen.off_center_margin)

    /**
     * When false, handleFrame returns false at once, with no license check, detection or dispatch.
     */
    var isEnabled = true
    /**
     * Kept in unrotated form; a rotated copy is pushed to the detector on every frame.
     */
    private var requiredPageAspectRatios: List<PageAspectRatio> = emptyList()

    private fun adjustDetectionResult(
            previewFrame: PreviewFrameHandler.PreviewFrame,
            rawDetectionResult: DetectionResult,
            polygon: List<PointF>
    ): DetectionResult {
        var result = rawDetectionResult
        val finderRect = previewFrame.finderRect
        // Without a non-empty finder rect, the raw detector status is returned unchanged.
        if (finderRect != null && !finderRect.isEmpty) {
            // Only the OK family is refined; error statuses pass through.
            if (result == DetectionResult.OK
                    || result == DetectionResult.OK_BUT_BAD_ASPECT_RATIO
                    || result == DetectionResult.OK_BUT_TOO_SMALL
                    || result == DetectionResult.OK_BUT_BAD_ANGLES
            ) {
                // Polygon points are fractions of the frame, rotated into the display orientation
                // before scaling.
                val rotatedPolygon = PolygonUtils.rotatePolygon(polygon, previewFrame.frameOrientation.toFloat())

                val isEvenOrientation = previewFrame.frameOrientation % 180 == 0
                // At 90 or 270 the sides swap: a 1280x720 frame gives width 720 and height 1280,
                // so point (0.1, 0.2) maps to (72, 256).
                val width = if (isEvenOrientation) previewFrame.width else previewFrame.height
                val height = if (isEvenOrientation) previewFrame.height else previewFrame.width
                // Points 0 and 2 are used as opposite corners of the polygon's bounding rect.
                val polygonRect = Rect(
                        (rotatedPolygon[0].x * width).toInt(), (rotatedPolygon[0].y * height).toInt(),
                        (rotatedPolygon[2].x * width).toInt(), (rotatedPolygon[2].y * height).toInt()
                )

                // Off-center wins over too small: with offCenterMargin 20, finder left 100 and
                // polygon left 70, 30 > 20 gives OK_OFF_CENTER.
                if (isOffCenter(finderRect, polygonRect)) {
                    result = DetectionResult.OK_OFF_CENTER
                } else if (!requiredPageAspectRatios.isEmpty() && isTooSmall(finderRect, polygonRect)) {
                    result = DetectionResult.OK_BUT_TOO_SMALL
                }
            }
        }
        return result
    }

    /**
     * For 90 or 270 degrees width and height are swapped, e.g. 1:2 becomes 2:1. With an empty list
     * the detector is given an empty list, so ratios it already holds are cleared.
     */
    private fun rotateAspectRatios(frameOrientation: Int) {
        if (!requiredPageAspectRatios.isEmpty()) {
            val rotatedRatios = ArrayList<PageAspectRatio>(requiredPageAspectRatios.size)
            requiredPageAspectRatios.forEach { pageAspectRatio ->
                val isEvenOrientation = frameOrientation % 180 == 0
                rotatedRatios.add(if (isEvenOrientation) PageAspectRatio(pageAspectRatio.width, pageAspectRatio.height) else PageAspectRatio(pageAspectRatio.height, pageAspectRatio.width))
            }
            contourDetector.setRequiredAspectRatios2(rotatedRatios)
        } else {
            contourDetector.setRequiredAspectRatios2(emptyList())
        }
    }

    /**
     * A null visibleRect leaves the detector's rect of interest untouched for this frame.
     */
    private fun rotateVisibleRect(frameOrientation: Int, visibleRect: RectF?) {
        if (visibleRect != null) {
            val newRoiRect = RectF(visibleRect)
            val newRoi = Matrix()

            // Rotate the relative visible rect by the frame orientation around its center
            newRoi.setRotate(frameOrientation.toFloat(), 0.5f, 0.5f)
            // mapRect stores the rotated bounding box: at 90 degrees the left half (0, 0, 0.5, 1)
            // becomes the top half (0, 0, 1, 0.5).
            newRoi.mapRect(newRoiRect)
            contourDetector.setRectOfInterest2(newRoiRect)
        }
    }

    /**
     * True when any polygon edge sits more than tooSmallMargin inside the finder, e.g. finder left
     * 100, polygon left 150 and margin 40 give 50 > 40.
     */
    private fun isTooSmall(finderRect: Rect, polygonRect: Rect): Boolean =
            (polygonRect.left - finderRect.left) > tooSmallMargin
                    || (polygonRect.top - finderRect.top) > tooSmallMargin
                    || (finderRect.bottom - polygonRect.bottom) > tooSmallMargin
                    || (finderRect.right - polygonRect.right) > tooSmallMargin

    /**
     * True when any polygon edge sticks out past the finder by more than offCenterMargin.
     */
    private fun isOffCenter(finderRect: Rect, polygonRect: Rect): Boolean =
            (finderRect.left - polygonRect.left) > offCenterMargin
                    || (finderRect.top - polygonRect.top) > offCenterMargin
                    || (polygonRect.bottom - finderRect.bottom) > offCenterMargin
                    || (polygonRect.right - finderRect.right) > offCenterMargin

    /**
     * The instance lock keeps configuring, detecting and reading polygonF and detectionScore of
     * one frame from interleaving with another frame.
     */
    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        logger.logMethod()
        if (!isEnabled) {
            return false
        }
        // A missing license still notifies listeners, with a Failure, but skips detection and
        // returns false.
        if (!sapManager.checkLicenseStatus(SdkFeature.EdgeDetection)) {
            dispatchResult(Result2.Failure(LicenseException()))
            return false
        }

        // Configuration comes before detection so that this frame is detected with the current
        // ratios and rect.
        rotateAspectRatios(previewFrame.frameOrientation)
        rotateVisibleRect(previewFrame.frameOrientation, previewFrame.visibleRect)

        // Detect contours of the document
        val result = contourDetector.detectNV21Frame(
                previewFrame.frame,
                previewFrame.width,
                previewFrame.height
        )
        // Fall back to ERROR_NOTHING_DETECTED when the detector returns no result
        val detectedResult = result ?: DetectionResult.ERROR_NOTHING_DETECTED
        // polygonF and detectionScore are read after detectNV21Frame, so they belong to this
        // frame's detection.
        val resultPolygon = contourDetector.polygonF ?: emptyList()
        return dispatchResult(
                Result2.Success(
                        DetectedFrame(
                                detectionResult = adjustDetectionResult(previewFrame, detectedResult, resultPolygon),
                                polygon = resultPolygon,
                                frameOrientation = previewFrame.frameOrientation,
                                frameWidth = previewFrame.width,
                                frameHeight = previewFrame.height,
                                detectionScore = contourDetector.detectionScore,
                                finderRect = previewFrame.finderRect,
                                requiredPageAspectRatios = requiredPageAspectRatios
                        )
                )
        )
    }

    /**
     * Locks the set, not the instance, so listeners can be changed while a frame is being
     * processed.
     */
    fun addHandler(handler: FrameHandler) {
        synchronized(handlers) {
            handlers.add(handler)
        }
    }

    /**
     * Non-short-circuit "or": every handler is called even after one returns true. Adding or
     * removing handlers from onResult takes effect from the next result.
     */
    fun dispatchResult(result: Result2<DetectedFrame, LicenseException>): Boolean {
        // Stays false when no listeners are registered.
        var handled = false
        synchronized(handlers) {
            // Iterating a copy lets callbacks add or remove listeners without a
            // ConcurrentModificationException; the lock is reentrant, so this thread does not
            // block on it.
            val iterator = handlers.toList().iterator()
            while (iterator.hasNext()) {
                handled = handled or iterator.next().onResult(result)
            }
        }
        return handled
    }

    fun removeHandler(handler: FrameHandler) {
        synchronized(handlers) {
            handlers.remove(handler)
        }
    }

    fun setAcceptedAngleScore(acceptedAngleScore: Double) {
        // Bounds are inclusive: 0 and 100 are accepted, 100.1 throws before the detector is
        // touched.
        if (acceptedAngleScore < 0 || acceptedAngleScore > 100) {
            throw IllegalArgumentException("Invalid acceptedAngleScore value.")
        }
        contourDetector.setAcceptedAngleScore2(acceptedAngleScore)
    }

    fun setAcceptedSizeScore(acceptedSizeScore: Double) {
        if (acceptedSizeScore < 0 || acceptedSizeScore > 100) {
            throw IllegalArgumentException("Invalid acceptedSizeScore value.")
        }
        contourDetector.setAcceptedSizeScore2(acceptedSizeScore)
    }

    /**
     * Also drops the listeners of any ContourDetectorAttachment, which then stop receiving
     * results.
     */
    fun clearHandlers() {
        synchronized(handlers) {
            handlers.clear()
        }
    }

    fun setRequiredPageAspectRatios(requiredPageAspectRatios: List<PageAspectRatio>?) {
        // Null is stored as empty, which clears the detector's ratios and turns off the too-small
        // check from the next frame on.
        this.requiredPageAspectRatios = requiredPageAspectRatios ?: emptyList()
    }
}
