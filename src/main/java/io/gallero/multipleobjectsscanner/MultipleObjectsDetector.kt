/*
 * Declares the detection contract that both detectors implement, plus a Params type holding the
 * aspect-ratio bounds that setParams hands to an implementation.
 */
package io.gallero.multipleobjectsscanner

import android.graphics.Bitmap
import io.gallero.multipleobjectsscanner.model.Polygon

interface MultipleObjectsDetector {
    data class Params(val minAspectRatio: Float = 1.0f, val maxAspectRatio: Float = 2.0f) {
        init {
            // Equal or inverted bounds, such as Params(1.5f, 1.5f), throw
            // IllegalArgumentException; the defaults 1.0 and 2.0 pass.
            require(maxAspectRatio > minAspectRatio) { "maxAspectRatio must be greater than minAspectRatio" }
        }
    }

    fun detectBitmapOriented(image: Bitmap, orientation: Int): List<Polygon>

    // Detects on the bitmap as it is, with orientation 0
    fun detectBitmap2(image: Bitmap): List<Polygon> =
        detectBitmapOriented(image, 0)

    fun detectNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int): List<Polygon>

    fun setParams(params: Params)
}
