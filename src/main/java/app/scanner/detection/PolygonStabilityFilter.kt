package app.scanner.detection

import android.graphics.PointF
import io.gallero.sdk.camera.autosnap.StateChecker
import io.gallero.sdk.camera.autosnap.Resettable
import kotlin.math.abs

/**
 * This class filters the stability of the current detected polygon. A polygon is regarded as stable
 * if the coordinates of its first and third corners are in roughly the same region as in the last polygon.
 */
class PolygonStabilityFilter : StateChecker<List<PointF>>, Resettable {

    private var lastPolygon: List<PointF>? = null

    private companion object {
        /**
         * This is the threshold for the coordinates difference between the corners of the last detected polygon and the current polygon.
         *
         * You can increase this value for increased snapping triggering probability or
         * decrease it, when the detection result overlays continuously flickers.
         */
        const val MAX_CORNER_DRIFT = 0.05
    }

    /**
     * Only corners 0 and 2 are compared, and both lists need at least three points. The limit is
     * strict: an x moving from 0.30 to 0.34 passes, but 0.30 to 0.36 fails.
     */
    private fun isCornerStable(lastDetectedPolygon: List<PointF>, polygon: List<PointF>): Boolean {
        return ((abs(lastDetectedPolygon[0].x - polygon[0].x) < MAX_CORNER_DRIFT)
                && (abs(lastDetectedPolygon[0].y - polygon[0].y) < MAX_CORNER_DRIFT)
                && (abs(lastDetectedPolygon[2].x - polygon[2].x) < MAX_CORNER_DRIFT)
                && (abs(lastDetectedPolygon[2].y - polygon[2].y) < MAX_CORNER_DRIFT))
    }

    fun isPolygonStable(polygon: List<PointF>): Boolean {
        var result = false
        val lastDetectedPolygon = lastPolygon
        if (polygon.isNotEmpty()) {
            // Replaced even when unstable, so each polygon is compared with the one just before
            // it, not with a fixed reference.
            lastPolygon = polygon
            // The first polygon after a reset or an empty polygon is accepted.
            result = lastDetectedPolygon == null || isCornerStable(lastDetectedPolygon, polygon)
        } else {
            // An empty polygon is never stable and clears the history.
            lastPolygon = null
        }

        return result
    }

    override fun checkState(param: List<PointF>): Boolean = isPolygonStable(param)

    override fun reset() {
        lastPolygon = null
    }
}
