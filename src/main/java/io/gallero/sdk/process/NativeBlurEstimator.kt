/*
 * Kotlin wrapper around native blur code. Construction hands the model path to the native ctor,
 * and each public estimate calls the matching native function and narrows its Double result to
 * Float.
 */
package io.gallero.sdk.process

import android.graphics.Bitmap

class NativeBlurEstimator(modelPath: String){

    init {
        // Runs during construction, so the native side has the model path before any estimate call
        // can be made.
        ctor(modelPath)
    }

    /**
     * toFloat drops precision from the native Double to fit the BlurEstimator return type.
     */
    fun estimateNv21Blur(nv21: ByteArray, width: Int, height: Int, orientation: Int): Float =
            calcBlur(nv21, width, height, orientation).toFloat()

    fun estimateBgrBlur(bgr: ByteArray, width: Int, height: Int, orientation: Int): Float =
            calcBlurBGR(bgr, width, height, orientation).toFloat()

    fun estimateBitmapBlur(bitmap: Bitmap, orientation: Int): Float =
            calcBlurBitmap(bitmap, orientation).toFloat()

    fun estimateJpegBlur(jpeg: ByteArray, width: Int, height: Int, orientation: Int): Float =
            calcBlurJPEG(jpeg, width, height, orientation).toFloat()

    /**
     * Implemented in native code, and one is paired with each public estimate method.
     */
    private external fun calcBlur(nv21: ByteArray, width: Int, height: Int, orientation: Int): Double

    private external fun calcBlurJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int): Double

    private external fun calcBlurBitmap(bitmap: Bitmap, orientation: Int): Double

    private external fun calcBlurBGR(bgr: ByteArray, width: Int, height: Int, orientation: Int): Double

    private external fun ctor(modelPath: String)
}
