/*
 * Connects a contour frame handler's per-frame results to the snapping logic of
 * DocumentDetectionHandler. Building an attachment registers a private listener on the frame
 * handler. Successful frames go to trySnap while snapEnabled is set, and capture unregisters the
 * listener. Attachments made through the factory methods also own the handler's registration on
 * the camera view and remove it on capture. The public constructor only listens on a handler whose
 * registration the caller manages.
 */
package app.camera.contour

import android.view.View
import app.camera.contour.ContourDetectorFrameHandler.DetectedFrame
import app.camera.contour.ContourDetectorFrameHandler.FrameHandler
import app.constants.LicenseException
import app.scanner.detection.DocumentDetectionHandler
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.ui.camera.CameraView
import kotlin.jvm.JvmStatic

/**
 * Forwards results of a [ContourDetectorFrameHandler] to the [DocumentDetectionHandler] and,
 * when attached through the factory methods, detaches the frame handler from the [CameraView] on dispose.
 */
class ContourDetectorAttachment private constructor(
        private val cameraView: CameraView,
        private val frameHandler: ContourDetectorFrameHandler,
        private val needDetachFromView: Boolean = false
) : DocumentDetectionHandler(cameraView) {

    companion object {
        @JvmStatic
        fun attach(cameraView: CameraView, frameHandler: ContourDetectorFrameHandler): ContourDetectorAttachment {
            // The view registration is owned by this attachment, hence true, so capture removes
            // the handler from the view again.
            cameraView.addFrameHandler(frameHandler)
            return ContourDetectorAttachment(cameraView, frameHandler, true)
        }

        @JvmStatic
        fun attachWithDetector(cameraView: CameraView, contourDetector: ContourDetector): ContourDetectorAttachment {
            // If a handler is already registered on the view it is reused and the given
            // contourDetector is not used at all.
            val viewAttachedFrameHandler = cameraView.getFrameHandler(ContourDetectorFrameHandler::class.java)
            val frameHandler = viewAttachedFrameHandler
                    ?: ContourDetectorFrameHandler((cameraView as View).context, contourDetector)
            cameraView.addFrameHandler(frameHandler)
            return ContourDetectorAttachment(cameraView, frameHandler, true)
        }
    }

    /**
     * Leaves the frame handler registered on the view after capture; only the listener is removed.
     */
    constructor(cameraView: CameraView, contourDetectorFrameHandler: ContourDetectorFrameHandler) :
            this(cameraView, contourDetectorFrameHandler, false)

    /**
     * Declared before the init block so it is already assigned when init registers it; moving init
     * above this would register null.
     */
    private val listener = object : FrameHandler {
        override fun onResult(result: Result2<DetectedFrame, LicenseException>): Boolean {
            return handleResult(result)
        }
    }

    private fun handleResult(result: Result2<DetectedFrame, LicenseException>): Boolean {
        // Failure results, such as a missing license, are ignored here and never trigger a snap.
        if (result is Result2.Success) {
            result.value.apply {
                // snapEnabled resolves to the enclosing handler, because DetectedFrame has no
                // member of that name.
                if (snapEnabled) {
                    trySnap(DocumentDetectionHandler.DetectionParam(
                            detectionResult,
                            polygon
                    ))
                }
            }
        }
        // Always false, so this listener never marks a frame as handled; the value of
        // dispatchResult comes only from the other listeners.
        return false
    }

    init {
        frameHandler.addHandler(listener)
    }

    override fun capture() {
        this.frameHandler.removeHandler(listener)
        // Only true for attachments built by attach or attachWithDetector.
        if (needDetachFromView)
            cameraView.removeFrameHandler(frameHandler)
    }
}
