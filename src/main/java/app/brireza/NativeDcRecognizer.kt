/*
 * Wraps a native DisabilityCertificateRecognizer built from two model folders supplied by a
 * BlobDownloader. Each DcRecognizer method maps to one recognizer call. Construction fails with a
 * RuntimeException if either folder cannot be resolved; after that, every method is a direct
 * pass-through.
 */
package app.brireza

import android.graphics.Bitmap
import app.blob.BlobDownloader
import io.gallero.dcscanner.DisabilityCertificateRecognizer
import io.gallero.dcscanner.model.DisabilityCertificateRecognizerResultInfo
import java.io.IOException

class NativeDcRecognizer(blobManager: BlobDownloader) : DcRecognizer {

    private val recognizer: DisabilityCertificateRecognizer

    init {
        // resolve the disability certificate blob paths
        val dcFolder: String
        val dcFormModelsFolder: String
        // Both paths are resolved before the recognizer is built, so an IOException from either
        // one means no recognizer is created.
        try {
            dcFolder = blobManager.getOcrBlobsDirectory().path
            dcFormModelsFolder = blobManager.getDcFormModelsDir().path
        } catch (e: IOException) {
            throw RuntimeException("DC blob is not available.")
        }

        recognizer = DisabilityCertificateRecognizer(dcFolder, dcFormModelsFolder)
    }
    /**
     * The primary Bitmap and byte methods use the text-only variants, while
     * recognizeBitmapSecondary and recognizeImageBuffer use the with-document variants.
     */
    override fun recognizeBitmap(image: Bitmap, orientation: Int): DisabilityCertificateRecognizerResultInfo? {
        return recognizer.recognizeBitmapTextOnly(image, orientation)
    }

    override fun recognizeBitmapSecondary(
        image: Bitmap,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        return recognizer.recognizeBitmapWithDocument(image, orientation)
    }

    override fun recognizeImageBytes(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        // The bytes are passed as JPEG, along with width and height.
        return recognizer.recognizeJpegTextOnly(image, width, height, orientation)
    }

    override fun recognizeNv21(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        // Camera preview frames from DcFrameHandler arrive here.
        return recognizer.recognizeNv21Frame(image, width, height, orientation)
    }

    override fun recognizeBgr(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        return recognizer.recognizeBgrFrame(image, width, height, orientation)
    }

    override fun recognizeImageBuffer(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        return recognizer.recognizeJpegWithDocument(image, width, height, orientation)
    }
}
