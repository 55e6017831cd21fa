/*
 * Helpers for quadrilaterals given as lists of PointF in normalized frame coordinates, where 0 to
 * 1 spans the frame on each axis and 0.5,0.5 is the centre.
 */
package app.device

import android.graphics.PointF
import java.util.Collections
import kotlin.math.cos
import kotlin.math.sin

class PolygonUtils {

    companion object {
        /**
         * Treats point 0 to point 1 as the horizontal edge and point 1 to point 2 as the vertical
         * one, scaled to pixels; at 90 or 270 the ratio is inverted, so 960 by 540 gives 1.78 at 0
         * and 0.5625 at 90.
         */
        @JvmStatic
        fun getAspectRatio(polygon: List<PointF>, frameWidth: Int, frameHeight: Int, frameOrientation: Int): Float {
            val width = (polygon[1].x - polygon[0].x) * frameWidth
            val height = (polygon[2].y - polygon[1].y) * frameHeight
            return if (frameOrientation % 180 == 0) width / height else height / width
        }

        /**
         * Returns the unit square polygon
         * @return the normal unit square
         */
        @JvmStatic
        fun getUnitSquare(): ArrayList<PointF> {
            return arrayListOf(
                PointF(0f, 0f),
                PointF(0f, 1f),
                PointF(1f, 1f),
                PointF(1f, 0f)
            )
        }

        /**
         * Rotates each point about the centre by rotation degrees, so at 90 the point 0,0 maps to
         * 1,0, then shifts list order by rotation/90 positions, truncated; at 90 this moves the
         * last point to the front.
         */
        @JvmStatic
        fun rotatePolygon(polygon: List<PointF>, rotation: Float = 0f): List<PointF> {
            val rotatedPolygon: MutableList<PointF> = ArrayList()
            val angle = (rotation * Math.PI / 180).toFloat()
            for (point in polygon) {
                val rotatedPoint = PointF()
                rotatedPoint.x = 0.5f + (point.x - 0.5f) * cos(angle) + (0.5f - point.y) * sin(angle)
                rotatedPoint.y = 0.5f + (point.y - 0.5f) * cos(angle) + (point.x - 0.5f) * sin(angle)
                rotatedPolygon.add(rotatedPoint)
            }
            // The first point should always be the top left point, so we rotate the returned list
            Collections.rotate(rotatedPolygon, (rotation / 90).toInt())
            return rotatedPolygon
        }
    }
}
