/*
 * Gives a new mutable list of the unit square's corners, clockwise from top-left.
 */
package de.quaneza.scanlib.imaging

import android.graphics.PointF

object CornerPoints {
    fun getCorners(): MutableList<PointF> {
        return mutableListOf(PointF(0f, 0f), PointF(1f, 0f), PointF(1f, 1f), PointF(0f, 1f))
    }
}
