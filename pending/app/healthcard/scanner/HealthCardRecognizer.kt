package app.healthcard.scanner

import android.graphics.Bitmap
import android.graphics.Rect
import app.blob.BlobDownloader
import io.gallero.hicscanner.HICRecognizer
import io.gallero.hicscanner.a_2
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import java.io.IOException

/**
 * Keeps the resolved blob path so setValidationType can build a new recognizer without resolving
 * the directory again.
 */
class HealthCardRecognizer(blobManager: BlobDownloader) : HealthCardScanner {
    private var recognizer: HICRecognizer
    private var blobPath: String? = null

    init {
        var blobDir: String

        // An IOException here fails construction with a RuntimeException, so no instance exists
        // without the blob directory.
        try {
            blobPath = blobManager.ocrBlobsDirectory.path
            // A null path is passed on as an empty string rather than failing.
            blobDir = blobPath ?: ""
        } catch (ex: IOException) {
            throw RuntimeException("HIC scanner OCR blob is not available.")
        }

        recognizer = HICRecognizer(blobDir, a_2.ValidationAutoSupported)
    }

    override fun recognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.a(image, orientation)
    }

    override fun recognizeBytes(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.g(image, width, height, orientation)
    }

    override fun recognizeBytesFast(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.c(image, width, height, orientation)
    }

    override fun recognizeRaw(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.b(image, width, height, orientation)
    }

    override fun recognizeBitmapOriented(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.e(image, orientation)
    }

    override fun recognizeBytesOriented(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizer.f(image, width, height, orientation)
    }

    override fun recognizeWithFinder(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect): HealthInsuranceCardRecognitionResult? {
        // The finder rectangle goes before orientation here, unlike this method's own parameter
        // order.
        return recognizer.d(image, width, height, finderRect, orientation)
    }

    override fun recognizeWithFinderFast(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect): HealthInsuranceCardRecognitionResult? {
        return recognizer.h(image, width, height, finderRect, orientation)
    }

    override fun setValidationType(validationType: a_2) {
        // Replaces the recognizer instead of reconfiguring it; uses the path saved in init, so no
        // IOException can arise here.
        recognizer = HICRecognizer(blobPath ?: "", validationType)
    }
}
