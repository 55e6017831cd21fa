/*
 * Contract for detecting text orientation from JPEG bytes with their dimensions, or from a bitmap,
 * each taking a requested confidence.
 */
package app.ocr.orientation

import android.graphics.Bitmap
import io.gallero.textorientation.model.TextOrientation

interface TextOrientationDetector {
    fun detectOrientation(jpeg: ByteArray, width: Int, height: Int, requestedConfidence: Float): TextOrientation
    fun detectOrientation(bitmap: Bitmap, requestedConfidence: Float): TextOrientation
}
