package app.payform

import app.blob.BlobDownloader
import io.gallero.sdk.core.payformscanner.PayFormRecogniser
import io.gallero.sdk.core.payformscanner.a_2
import io.gallero.sdk.core.payformscanner.model.PayFormRecognitionResult
import java.io.File
import java.io.IOException

class NativePayFormDetector(blobManager: BlobDownloader) : PayFormDetector {

    private val payFormScanner: PayFormRecogniser

    /**
     * Both files must be available at construction. An IOException from either one becomes a
     * RuntimeException, so no detector exists without its recogniser.
     */
    init {
        val ocrBlobsDir: File
        val banksDataFile: File
        try {
            ocrBlobsDir = blobManager.ocrBlobsDirectory
        } catch (e: IOException) {
            throw RuntimeException("OCR blobs directory is not available.")
        }

        try {
            banksDataFile = blobManager.banksDataFile
        } catch (e: IOException) {
            throw RuntimeException("Banks data file is not available.")
        }

        // The recogniser is built once from both paths and is reused by every call below.
        payFormScanner = PayFormRecogniser(ocrBlobsDir.path, banksDataFile.path)
    }

    /**
     * Each method passes its arguments straight to the recogniser, in the same order, with no
     * checks or conversion.
     */
    override fun recognizeJpeg(
        jpeg: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): PayFormRecognitionResult? {
        return payFormScanner.e(jpeg, width, height, orientation)
    }

    override fun detectNv21Preview(
        nv21: ByteArray,
        previewWidth: Int,
        previewHeight: Int,
        orientation: Int
    ): a_2? {
        return payFormScanner.a(nv21, previewWidth, previewHeight, orientation)
    }

    override fun recognizeNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): PayFormRecognitionResult? {
        return payFormScanner.c(nv21, width, height, orientation)
    }

    override fun detectBgrPreview(
        bgr: ByteArray,
        previewWidth: Int,
        previewHeight: Int,
        orientation: Int
    ): a_2? {
        return payFormScanner.b(bgr, previewWidth, previewHeight, orientation)
    }

    override fun recognizeBgr(
        bgr: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): PayFormRecognitionResult? {
        return payFormScanner.d(bgr, width, height, orientation)
    }
}
