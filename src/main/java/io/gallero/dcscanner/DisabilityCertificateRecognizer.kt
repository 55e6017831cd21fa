/*
 * Wraps a native disability certificate recognizer that is set up with a tessdata path and a
 * models folder path. The public methods choose a native entry point by input format: NV21 frames,
 * BGR frames, Bitmaps or JPEG-labelled byte buffers. The Bitmap and JPEG calls also pass an
 * extractDocumentImage flag, which is false in the TextOnly variants and true in the WithDocument
 * variants. The frame calls have no such flag. Every call returns a result info object or null.
 */
package io.gallero.dcscanner

import android.graphics.Bitmap

import io.gallero.dcscanner.model.DisabilityCertificateRecognizerResultInfo

class DisabilityCertificateRecognizer(tessDataPath: String, dcModelsFolderPath: String) {
    init {
        // Both paths reach the native side here, before any recognize call can be made.
        ctor(tessDataPath, dcModelsFolderPath)
    }

    private external fun ctor(tessDataPath: String, dcModelsFolderPath: String)

    private external fun recognize(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo?

    private external fun recognizeBGR(
        bgr: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo?

    private external fun recognizeBitmap(
        image: Bitmap,
        orientation: Int,
        extractDocumentImage: Boolean
    ): DisabilityCertificateRecognizerResultInfo?

    private external fun recognizeJPEG(
        bgr: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        extractDocumentImage: Boolean
    ): DisabilityCertificateRecognizerResultInfo?

    fun recognizeNv21Frame(nv21: ByteArray, width: Int, height: Int, orientation: Int): DisabilityCertificateRecognizerResultInfo? =
        recognize(nv21, width, height, orientation)

    /**
     * Same as the NV21 call except that the buffer is read through the BGR entry point.
     */
    fun recognizeBgrFrame(bgr: ByteArray, width: Int, height: Int, orientation: Int): DisabilityCertificateRecognizerResultInfo? =
        recognizeBGR(bgr, width, height, orientation)

    /**
     * Recognize disability certificate from static bitmap image
     */
    fun recognizeBitmapTextOnly(image: Bitmap, orientation: Int): DisabilityCertificateRecognizerResultInfo? =
        recognizeBitmap(image, orientation, false)

    /**
     * Same as the Bitmap text-only call, but for a byte buffer that comes with its width and
     * height; the flag stays false.
     */
    fun recognizeJpegTextOnly(bgr: ByteArray, width: Int, height: Int, orientation: Int): DisabilityCertificateRecognizerResultInfo? =
        recognizeJPEG(bgr, width, height, orientation, false)

    /**
     * Passing true for extractDocumentImage is the only difference from recognizeBitmapTextOnly.
     */
    fun recognizeBitmapWithDocument(image: Bitmap, orientation: Int): DisabilityCertificateRecognizerResultInfo? =
        recognizeBitmap(image, orientation, true)

    fun recognizeJpegWithDocument(bgr: ByteArray, width: Int, height: Int, orientation: Int): DisabilityCertificateRecognizerResultInfo? =
        recognizeJPEG(bgr, width, height, orientation, true)
}
