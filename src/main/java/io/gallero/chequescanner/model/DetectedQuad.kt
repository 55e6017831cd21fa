/*
 * Pairs a list of points with a DetectionResult for one detected quad.
 */
package io.gallero.chequescanner.model

import android.graphics.PointF

import io.gallero.sdk.core.contourdetector.DetectionResult

data class DetectedQuad(
    @JvmField val points: List<PointF>,
    @JvmField val detectionResult: DetectionResult
) {
}
