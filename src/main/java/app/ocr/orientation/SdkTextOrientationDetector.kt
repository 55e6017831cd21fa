/*
 * Detects text orientation with a TextOrientationRecognizer that is built once, at construction,
 * from the OCR blob directory supplied by the blob downloader. Both detectOrientation overloads
 * delegate directly to that recognizer.
 */
package app.ocr.orientation

import android.graphics.Bitmap
import app.blob.BlobDownloader
import io.gallero.textorientation.TextOrientationRecognizer
import io.gallero.textorientation.model.TextOrientation
import java.io.IOException

internal class SdkTextOrientationDetector(blobManager: BlobDownloader) : TextOrientationDetector {
    private val recognizer: TextOrientationRecognizer

    init {
        val pathToBlobFiles: String
        try {
            pathToBlobFiles = blobManager.getOcrBlobsDirectory().path
        } catch (e: IOException) {
            throw RuntimeException("OCR blob is not available.")
        }

        recognizer = TextOrientationRecognizer(pathToBlobFiles)
    }

    override fun detectOrientation(jpeg: ByteArray, width: Int, height: Int, requestedConfidence: Float): TextOrientation {
        return recognizer.recognizeJpeg(jpeg, width, height, requestedConfidence)
    }

    override fun detectOrientation(bitmap: Bitmap, requestedConfidence: Float): TextOrientation {
        return recognizer.recognizeBitmap(bitmap, requestedConfidence)
    }
}
