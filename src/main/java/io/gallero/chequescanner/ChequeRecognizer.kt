/*
 * Wraps a native cheque recognizer. The constructor hands the model file path to the native ctor.
 * Each public scan method forwards an NV21 buffer, a BGR buffer, a Bitmap or a JPEG-labelled
 * buffer, with its orientation, to a matching external function, which returns a Result or null.
 */
package io.gallero.chequescanner

import android.graphics.Bitmap

import io.gallero.chequescanner.model.Result

class ChequeRecognizer(modelFilePath: String) {
    init {
        // This runs during construction, so the native side has the model path before any scan
        // call reaches it.
        ctor(modelFilePath)
    }

    private external fun ctor(modelFilePath: String)

    private external fun recognize(nv21: ByteArray, width: Int, height: Int, orientation: Int): Result?

    private external fun recognizeBGR(bgr: ByteArray, width: Int, height: Int, orientation: Int): Result?

    private external fun recognizeBitmap(image: Bitmap, orientation: Int): Result?

    private external fun recognizeJPEG(bgr: ByteArray, width: Int, height: Int, orientation: Int): Result?

    fun scanNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int): Result? =
        recognize(nv21, width, height, orientation)

    fun scanBgr(bgr: ByteArray, width: Int, height: Int, orientation: Int): Result? =
        recognizeBGR(bgr, width, height, orientation)

    fun scanBitmap(image: Bitmap, orientation: Int): Result? =
        recognizeBitmap(image, orientation)

    fun scanJpeg(bgr: ByteArray, width: Int, height: Int, orientation: Int): Result? =
        recognizeJPEG(bgr, width, height, orientation)
}
