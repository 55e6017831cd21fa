/*
 * Implements the detector contract without detecting anything: both detection calls return an
 * empty list without reading their input, and setParams ignores the parameters it receives.
 */
package io.gallero.multipleobjectsscanner

import android.graphics.Bitmap
import io.gallero.multipleobjectsscanner.model.Polygon

class EmptyMultipleObjectsDetector : MultipleObjectsDetector {
    override fun detectBitmapOriented(image: Bitmap, orientation: Int): List<Polygon> =
        emptyList()

    override fun detectNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): List<Polygon> = emptyList()

    override fun setParams(params: MultipleObjectsDetector.Params) {
        // no-op
    }
}
