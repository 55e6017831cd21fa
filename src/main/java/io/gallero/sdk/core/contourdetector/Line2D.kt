/*
 * A line segment between two float points, returned by ContourDetector's line getters.
 */
package io.gallero.sdk.core.contourdetector

import android.graphics.PointF

data class Line2D(
    @JvmField val start: PointF,
    @JvmField val end: PointF
)
