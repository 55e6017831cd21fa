/*
 * Exposes a native machine-readable-zone recognizer to Kotlin. The constructor passes a tessdata
 * path and a cascade file path to native code once. Each public method forwards to exactly one
 * private external function and returns its MRZRecognitionResult, or null. Inputs can be an MRZ
 * text string, NV21 frames, raw BGR bytes, a Bitmap or JPEG bytes, with NV21 and JPEG also offered
 * in variants limited to an area. None of these methods is marked @Synchronized.
 */
package io.gallero.mrzscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.mrzscanner.model.MRZRecognitionResult

class MRZRecognizer(tessDataPath: String, cascadeFilePath: String) {

    private external fun ctor(tessDataPath: String, cascadeFilePath: String)

    /**
     * Runs on construction, so every recognize call below reaches an already initialized native
     * object.
     */
    init {
        ctor(tessDataPath, cascadeFilePath)
    }

    /**
     * Works on MRZ text that has already been read, not on an image.
     */
    private external fun parseStringNative(mrzString: String): MRZRecognitionResult?
    fun parseMrzString(mrzString: String): MRZRecognitionResult? {
        return parseStringNative(mrzString)
    }

    private external fun recognizeInAreaNV21(nv21: ByteArray?, width: Int, height: Int, orientation: Int, areaLeft: Int, areaTop: Int, areaWidth: Int, areaHeight: Int, detectMRZ: Boolean): MRZRecognitionResult?
    fun recognizeFromNv21InArea(nv21: ByteArray?, width: Int, height: Int, orientation: Int, areaRect: Rect, detectMRZ: Boolean): MRZRecognitionResult? {
        // Flattens the Rect into left, top, width() and height(); for example Rect(100, 50, 500,
        // 250) is sent as 100, 50, 400, 200.
        return recognizeInAreaNV21(nv21, width, height, orientation, areaRect.left, areaRect.top, areaRect.width(), areaRect.height(), detectMRZ)
    }

    private external fun recognize(nv21: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult?
    fun recognizeFromNv21(nv21: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult? {
        return recognize(nv21, width, height, orientation)
    }

    private external fun recognizeBGR(bgr: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult?
    fun recognizeFromBgr(bgr: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult? {
        return recognizeBGR(bgr, width, height, orientation)
    }

    private external fun recognizeBitmap(bitmap: Bitmap?, orientation: Int): MRZRecognitionResult?
    fun recognizeFromBitmap(bitmap: Bitmap?, orientation: Int): MRZRecognitionResult? {
        return recognizeBitmap(bitmap, orientation)
    }

    private external fun recognizeInAreaJPEG(jpeg: ByteArray?, width: Int, height: Int, orientation: Int, areaLeft: Int, areaTop: Int, areaWidth: Int, areaHeight: Int, detectMRZ: Boolean): MRZRecognitionResult?
    fun recognizeFromJpegInArea(jpeg: ByteArray?, width: Int, height: Int, orientation: Int, areaRect: Rect, detectMRZ: Boolean): MRZRecognitionResult? {
        // Uses the same Rect flattening as the NV21 variant; the image width and height are passed
        // next to the encoded JPEG bytes.
        return recognizeInAreaJPEG(jpeg, width, height, orientation, areaRect.left, areaRect.top, areaRect.width(), areaRect.height(), detectMRZ)
    }

    private external fun recognizeJPEG(jpeg: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult?
    fun recognizeFromJpeg(jpeg: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult? {
        return recognizeJPEG(jpeg, width, height, orientation)
    }

}
