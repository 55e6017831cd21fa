/*
 * Adapts the external HICRecognizer to HealthCardScanner. Each scanner method makes exactly one
 * recognizer call. Construction resolves the OCR blob directory from the downloader and builds a
 * recognizer with ValidationAutoSupported. If that directory cannot be resolved, construction
 * fails. setValidationType builds a new recognizer from the stored path in place of the old one,
 * so every later call uses the new validation type.
 */
package app.healthcard.scanner

import android.graphics.Bitmap
import android.graphics.Rect
import app.blob.BlobDownloader
import io.gallero.hicscanner.HICRecognizer
import io.gallero.hicscanner.ValidationType
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import java.io.IOException

class HealthCardRecognizer(blobManager: BlobDownloader) : HealthCardScanner {
    private var recognizer: HICRecognizer
    /**
     * Kept so setValidationType can rebuild the recognizer from the same directory.
     */
    private var blobPath: String? = null

    init {
        var blobDir: String

        try {
            blobPath = blobManager.getOcrBlobsDirectory().path
            blobDir = blobPath ?: ""
        } catch (ex: IOException) {
            // Any IOException from resolving the directory becomes an unchecked RuntimeException,
            // so the object is never built without blobs.
            throw RuntimeException("HIC scanner OCR blob is not available.")
        }

        recognizer = HICRecognizer(blobDir, ValidationType.ValidationAutoSupported)
    }

    override fun recognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.detectImage(image, orientation)
    }

    override fun recognizeBytes(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.recognizeNv21(image, width, height, orientation)
    }

    override fun recognizeBytesFast(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // Used by the camera handler when a frame has no finder region or finder recognition gave
        // null; calls detectNv21, while recognizeBytes calls recognizeNv21.
        return recognizer.detectNv21(image, width, height, orientation)
    }

    override fun recognizeRaw(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // Passes the bytes to detectJpeg; recognizeBytesOriented likewise takes JPEG bytes but
        // calls recognizeJpegBytes.
        return recognizer.detectJpeg(image, width, height, orientation)
    }

    override fun recognizeBitmapOriented(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.recognizeImage(image, orientation)
    }

    override fun recognizeBytesOriented(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.recognizeJpegBytes(image, width, height, orientation)
    }

    override fun recognizeWithFinder(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect): HealthInsuranceCardRecognitionResult? {
        // Note the argument order: the recognizer takes the region before the orientation.
        return recognizer.detectNv21InArea(image, width, height, finderRect, orientation)
    }

    override fun recognizeWithFinderFast(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect): HealthInsuranceCardRecognitionResult? {
        // Calls recognizeNv21InArea, while recognizeWithFinder calls detectNv21InArea.
        return recognizer.recognizeNv21InArea(image, width, height, finderRect, orientation)
    }

    override fun setValidationType(validationType: ValidationType) {
        // The old recognizer is dropped; nothing here waits for a recognition that may still be
        // running on it.
        recognizer = HICRecognizer(blobPath ?: "", validationType)
    }
}
