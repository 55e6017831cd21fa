/*
 * Declares one recognition entry point per image input form, each returning a disability
 * certificate result or null. DcFrameHandler feeds camera preview frames through recognizeNv21.
 */
package app.brireza

import android.graphics.Bitmap
import io.gallero.dcscanner.model.DisabilityCertificateRecognizerResultInfo

/**
 * In this code, implementations either run native recognition or only perform a license check and
 * return null.
 */
interface DcRecognizer {
    /**
     * Bitmaps carry their own size, so only the byte-array variants also take width and height.
     */
    fun recognizeBitmap(image: Bitmap, orientation: Int): DisabilityCertificateRecognizerResultInfo?
    fun recognizeBitmapSecondary(
        image: Bitmap,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo?

    fun recognizeImageBytes(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo?

    fun recognizeNv21(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo?

    fun recognizeBgr(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo?

    fun recognizeImageBuffer(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo?
}
