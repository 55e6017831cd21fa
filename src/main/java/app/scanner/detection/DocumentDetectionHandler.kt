package app.scanner.detection

import android.graphics.PointF
import io.gallero.sdk.camera.autosnap.AutoCaptureController
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.ui.camera.CameraView

/**
 * Decides when a document may be snapped automatically.
 * A frame is only passed on to the base controller once a document was detected in the input frame,
 * confirmed by 3 consecutive DetectionResult.OK values, and the detected polygon is stable.
 *
 * The behaviour is controlled by the following class fields:
 * - MAX_CORNER_DRIFT - you can decrease this value for increased polygon stability (0.05 by default),
 * - REQUIRED_CONSECUTIVE_COUNT - increase this value to increase flicker protection, but this can result in slower stable detection result propagation.
 * - DEFAULT_IGNORE_BAD_ASPECT_RATIO - set the initial "ignore bad aspect ratio" flag.
 */
abstract class DocumentDetectionHandler constructor(cameraView: CameraView) :
    AutoCaptureController<DocumentDetectionHandler.DetectionParam>(cameraView) {

    private val statusFilter = DetectionStatusFilter()
    private val polygonFilter = PolygonStabilityFilter()

    /**
     * Also clears the polygon history, so the next non-empty polygon is accepted without
     * comparison.
     */
    override fun resetStability() {
        super.resetStability()
        polygonFilter.reset()
    }

    override fun canSnap(param: DetectionParam): Boolean {
        // Short-circuit order: the polygon filter only sees frames that already passed the status
        // filter, so its stored polygon is updated only on those frames.
        return if (statusFilter.checkState(param.status) && polygonFilter.checkState(param.polygon)) {
            super.canSnap(param)
        } else {
            // Calls the base resetStability() directly, not this override, so the polygon history is kept and
            // the next frame is still compared with the last stored polygon.
            super.resetStability()
            false
        }
    }

    fun setIgnoreBadAspectRatio(ignoreBadAspectRatio: Boolean) {
        this.statusFilter.ignoreBadAspectRatio = ignoreBadAspectRatio
    }

    data class DetectionParam(val status: DetectionResult, val polygon: List<PointF>) {
        override fun toString(): String = "Param(status=$status, polygon=$polygon)"
    }
}
