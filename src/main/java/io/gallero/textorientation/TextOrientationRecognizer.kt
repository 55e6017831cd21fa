package io.gallero.textorientation

import android.graphics.Bitmap
import io.gallero.textorientation.model.TextOrientation

/**
 * Detects the orientation of the text on an image with the OCR data in tessDataPath. The native
 * side returns the ordinal of a [TextOrientation]; anything else counts as not recognized.
 */
class TextOrientationRecognizer(tessDataPath: String) {

    init {
        ctor(tessDataPath)
    }

    private external fun ctor(tessDataPath: String)

    private external fun recognizeJPEG(jpeg: ByteArray, width: Int, height: Int, confidence: Float): Int

    private external fun recognizeBitmapNative(bitmap: Bitmap, confidence: Float): Int

    fun recognizeJpeg(jpeg: ByteArray, width: Int, height: Int, confidence: Float): TextOrientation =
        fromCode(recognizeJPEG(jpeg, width, height, confidence))

    fun recognizeBitmap(bitmap: Bitmap, confidence: Float): TextOrientation =
        fromCode(recognizeBitmapNative(bitmap, confidence))

    private fun fromCode(code: Int): TextOrientation =
        TextOrientation.values().getOrElse(code) { TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED }
}
