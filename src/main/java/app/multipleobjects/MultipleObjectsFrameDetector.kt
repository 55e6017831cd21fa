/*
 * Runs a multiple-object detector on NV21 camera preview frames and passes each outcome to
 * registered FrameHandler callbacks. For every frame while enabled, handleFrame first checks the
 * MultipleObjectsDetection license. If the check fails, handlers receive a LicenseException
 * failure; otherwise they get a DetectionResult with the frame's orientation, size and detected
 * polygons. The handler set has its own lock, separate from the @Synchronized lock on handleFrame,
 * so handlers can change while frames arrive.
 */
package app.multipleobjects

import app.constants.LicenseException
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.multipleobjectsscanner.MultipleObjectsDetector
import io.gallero.multipleobjectsscanner.model.Polygon
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.PreviewFrameHandler.PreviewFrame
import io.gallero.sdk.camera.ResultCallback
import io.gallero.sdk.ui.camera.CameraView

/**
 * This class takes a camera frame and a configured MultipleObjectsDetector instance as input, runs detection and calls [FrameHandler] implementations to pass the result of the detection.
 */
class MultipleObjectsFrameDetector(
    private val multipleObjectsDetector: MultipleObjectsDetector
) : PreviewFrameHandler {

    /**
     * Insertion-ordered set: handlers are called in the order they were added, and adding the same
     * handler twice has no effect.
     */
    private val handlers = linkedSetOf<FrameHandler>()
    val sapManager: SapManager = SapManagerHolder.getInstance()
    private val threadChecker: Logger = LoggerFactory.getLogger()

    class DetectionResult(
        val frameOrientation: Int,
        val frameWidth: Int,
        val frameHeight: Int,
        val detectedPolygons: List<Polygon>
    )

    interface FrameHandler : ResultCallback<DetectionResult, LicenseException>
    abstract class AbstractFrameHandler : FrameHandler

    /**
     * When false, frames are dropped before the license check or detection, and handleFrame
     * returns false.
     */
    var isEnabled: Boolean = true

    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrame): Boolean {
        threadChecker.logMethod()
        if (!isEnabled) return false
        if (!sapManager.checkLicenseStatus(SdkFeature.MultipleObjectsDetection)) {
            notifyHandlers(Result2.Failure(LicenseException()))
            return false
        }
        val detectedObjects = multipleObjectsDetector.detectNv21(
            previewFrame.frame,
            previewFrame.width,
            previewFrame.height,
            previewFrame.frameOrientation
        )

        val detectionResult = DetectionResult(
            previewFrame.frameOrientation,
            previewFrame.width,
            previewFrame.height,
            detectedObjects
        )

        return notifyHandlers(Result2.Success(detectionResult))
    }

    private fun notifyHandlers(result: Result2<DetectionResult, LicenseException>): Boolean {
        var handled = false
        synchronized(handlers) {
            // Iterating a copy lets a handler add or remove handlers from inside its callback.
            // Using or instead of || calls every handler even after one returns true.
            handlers.toList().forEach { handler -> handled = handled or handler.onResult(result) }
        }
        return handled
    }

    fun addHandler(handler: FrameHandler) {
        synchronized(handlers) {
            handlers.add(handler)
        }
    }

    fun removeHandler(handler: FrameHandler) {
        synchronized(handlers) {
            handlers.remove(handler)
        }
    }

    companion object {
        /**
         * Reuses the detector already attached to the camera view, if any, and attaches it.
         */
        @JvmStatic
        fun create(
            cameraView: CameraView,
            multipleObjectsDetector: MultipleObjectsDetector
        ): MultipleObjectsFrameDetector {
            // An existing MultipleObjectsFrameDetector on the view is reused, and in that case the
            // multipleObjectsDetector argument goes unused.
            var detector = cameraView.getFrameHandler(MultipleObjectsFrameDetector::class.java)
            if (detector == null) {
                detector = MultipleObjectsFrameDetector(multipleObjectsDetector)
            }

            cameraView.addFrameHandler(detector)
            return detector
        }
    }

}
