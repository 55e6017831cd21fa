/*
 * Declares the recognition contract for NativeMrzRecognizer and LicenseOnlyMrzRecognizer. Seven
 * entry points take encoded image bytes, NV21, BGR, a Bitmap or raw MRZ text, and each returns an
 * MRZRecognitionResult or null.
 */
package app.scanner.mrz

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.mrzscanner.model.MRZRecognitionResult

/**
 * MrzFrameHandler calls only recognizeNv21InRect, passing detectMRZ as false, and falls back to
 * recognizeNv21 when that returns null.
 */
interface MrzRecognizer {
    fun recognizeImage(
        image: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int
    ): MRZRecognitionResult?

    fun recognizeNv21(
        nv21: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int
    ): MRZRecognitionResult?

    fun recognizeNv21InRect(
        nv21: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect,
        detectMRZ: Boolean
    ): MRZRecognitionResult?

    fun parseMrzString(mrzString: String): MRZRecognitionResult?
    fun recognizeBitmap(bitmap: Bitmap?, orientation: Int): MRZRecognitionResult?
    fun recognizeBgr(bgr: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult?
    fun recognizeImageInRect(image: ByteArray?, width: Int, height: Int, orientation: Int,
                             finderRect: Rect, detectMRZ: Boolean): MRZRecognitionResult?
}
