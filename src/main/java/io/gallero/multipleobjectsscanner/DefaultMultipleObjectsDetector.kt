/*
 * Runs polygon detection in native code on either a Bitmap or an NV21 frame, passing the
 * aspect-ratio bounds from the stored Params with each call. Params start at their defaults and
 * are replaced whole by setParams, so a detection uses whatever was set last. Each public entry
 * point times its native call and logs the elapsed seconds in a finally block, so the log line is
 * written even when the native call throws.
 */
package io.gallero.multipleobjectsscanner

import android.graphics.Bitmap
import android.util.Log
import io.gallero.multipleobjectsscanner.model.Polygon

class DefaultMultipleObjectsDetector : MultipleObjectsDetector {
    private var params = MultipleObjectsDetector.Params()

    private external fun detectBitmap(
        image: Bitmap,
        orientation: Int,
        minAspectRatio: Float,
        maxAspectRatio: Float
    ): List<Polygon>

    private external fun detectNV21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        minAspectRatio: Float,
        maxAspectRatio: Float
    ): List<Polygon>

    override fun detectNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): List<Polygon> {
        val start = System.currentTimeMillis()
        try {
            return detectNV21(nv21, width, height, orientation, params.minAspectRatio, params.maxAspectRatio)
        } finally {
            val stop = System.currentTimeMillis()
            // Milliseconds divided by 1000.0f give seconds, e.g. a 1250 ms call logs 1.25.
            Log.d("MultipleObjectsDetector", "Total recognition (sec): ${(stop - start) / 1000.0f}")
        }
    }

    override fun detectBitmapOriented(image: Bitmap, orientation: Int): List<Polygon> {
        val start = System.currentTimeMillis()
        try {
            return detectBitmap(image, orientation, params.minAspectRatio, params.maxAspectRatio)
        } finally {
            val stop = System.currentTimeMillis()
            Log.d("MultipleObjectsDetector", "Total recognition (sec): ${(stop - start) / 1000.0f}")
        }
    }

    override fun setParams(params: MultipleObjectsDetector.Params) {
        this.params = params
    }
}
