/*
 * Backs ChequeScanner with a single ChequeRecognizer built in the constructor from the
 * digit-recognition model file that BlobDownloader provides. Each recognize method passes its
 * arguments unchanged to the matching scan call.
 */
package k.d.b.cheque

import android.graphics.Bitmap
import io.gallero.chequescanner.ChequeRecognizer
import io.gallero.chequescanner.model.Result
import app.blob.BlobDownloader
import java.io.IOException

/**
 * SDK Cheque Recognizer API implementation
  */
class ChequeScannerImpl(blobManager: BlobDownloader) : ChequeScanner {

    private val recognizer: ChequeRecognizer

    /**
     * If the model file cannot be fetched, the IOException becomes a RuntimeException, so no
     * instance ever exists without a recognizer.
     */
    init {
        val modelFilename: String
        try {
            modelFilename = blobManager.getChequeDigitRecognitionModelFile().path
        } catch (e: IOException) {
            throw RuntimeException("Cheque blob is not available.")
        }
        recognizer = ChequeRecognizer(modelFilename)
    }

    override fun recognizeNv21(nv21: ByteArray,
                               width: Int, height: Int,
                               orientation: Int): Result?
            = recognizer.scanNv21(nv21, width, height, orientation)

    override fun recognizeBgr(bgr: ByteArray,
                              width: Int, height: Int,
                              orientation: Int): Result?
            = recognizer.scanBgr(bgr, width, height, orientation)

    override fun recognizeBitmap(image: Bitmap,
                                 orientation: Int): Result?
            = recognizer.scanBitmap(image, orientation)

    /**
     * These bytes go to scanJpeg, so callers pass JPEG-encoded data along with its width and
     * height.
     */
    override fun recognizeBytes(image: ByteArray,
                                width: Int, height: Int,
                                orientation: Int): Result?
            = recognizer.scanJpeg(image, width, height, orientation)
}
