/*
 * Adapts the native pay-form recogniser to the PayFormDetector interface. Construction resolves
 * the OCR blobs directory and the banks data file through the blob downloader and builds a single
 * recogniser from their paths. Every interface method then forwards its bytes, size and
 * orientation unchanged to the matching recogniser call. The preview methods return detection
 * results and the recognize methods return full recognition results.
 */
package app.payform

import app.blob.BlobDownloader
import io.gallero.sdk.core.payformscanner.PayFormRecogniser
import io.gallero.sdk.core.payformscanner.PayFormDetectionResult
import io.gallero.sdk.core.payformscanner.model.PayFormRecognitionResult
import java.io.File
import java.io.IOException

class NativePayFormDetector(blobManager: BlobDownloader) : PayFormDetector {

    private val payFormScanner: PayFormRecogniser

    /**
     * An IOException from either lookup is rethrown as a RuntimeException with a fixed message,
     * and the original cause is dropped, so construction fails before the recogniser exists. The
     * directory is resolved first, so when both are unavailable only the directory failure is
     * reported.
     */
    init {
        val ocrBlobsDir: File
        val banksDataFile: File
        try {
            ocrBlobsDir = blobManager.getOcrBlobsDirectory()
        } catch (e: IOException) {
            throw RuntimeException("OCR blobs directory is not available.")
        }

        try {
            banksDataFile = blobManager.getBanksDataFile()
        } catch (e: IOException) {
            throw RuntimeException("Banks data file is not available.")
        }

        payFormScanner = PayFormRecogniser(ocrBlobsDir.path, banksDataFile.path)
    }

    override fun recognizeJpeg(
        jpeg: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): PayFormRecognitionResult? {
        return payFormScanner.recognizeJPEGFrame(jpeg, width, height, orientation)
    }

    override fun detectNv21Preview(
        nv21: ByteArray,
        previewWidth: Int,
        previewHeight: Int,
        orientation: Int
    ): PayFormDetectionResult? {
        return payFormScanner.analyzeNV21(nv21, previewWidth, previewHeight, orientation)
    }

    override fun recognizeNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): PayFormRecognitionResult? {
        return payFormScanner.recognizeNV21Frame(nv21, width, height, orientation)
    }

    override fun detectBgrPreview(
        bgr: ByteArray,
        previewWidth: Int,
        previewHeight: Int,
        orientation: Int
    ): PayFormDetectionResult? {
        return payFormScanner.analyzeBGR(bgr, previewWidth, previewHeight, orientation)
    }

    override fun recognizeBgr(
        bgr: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): PayFormRecognitionResult? {
        return payFormScanner.recognizeBGRFrame(bgr, width, height, orientation)
    }
}
