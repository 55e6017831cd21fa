/*
 * Adapts the SDK MRZRecognizer to the MrzRecognizer interface. One recognizer is built at
 * construction from the OCR blob directory and the MRZ cascade file that the BlobDownloader
 * supplies. The recognition methods pass their arguments unchanged to the matching recognizeFrom
 * call, and the image methods use the Jpeg variants. Only parseMrzString changes the result it
 * gets back.
 */
package app.scanner.mrz

import android.graphics.Bitmap
import android.graphics.Rect
import app.blob.BlobDownloader
import io.gallero.mrzscanner.MRZRecognizer
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.mrzscanner.model.MRZTextRecognitionResult
import java.io.IOException

class NativeMrzRecognizer(blobManager: BlobDownloader) : MrzRecognizer {

    /**
     * An IOException while locating either file ends construction with a RuntimeException that
     * carries only the fixed message. The directory lookup runs first, so when both lookups fail
     * the caller sees the blob message.
     */
    private val recognizer = MRZRecognizer(
        try {
            blobManager.getOcrBlobsDirectory().path
        } catch (e: IOException) {
            throw RuntimeException("MRZ blob is not available.")
        },
        try {
            blobManager.getMrzCascadeFile().path
        } catch (e: IOException) {
            throw RuntimeException("MRZ cascade file blob is not available.")
        }
    )

    override fun recognizeImage(
        image: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int
    ): MRZRecognitionResult? {
        // The image byte array is handed over as JPEG data, with width, height and orientation
        // passed as given.
        return recognizer.recognizeFromJpeg(image, width, height, orientation)
    }

    override fun recognizeNv21(
        nv21: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int
    ): MRZRecognitionResult? {
        return recognizer.recognizeFromNv21(nv21, width, height, orientation)
    }

    override fun recognizeNv21InRect(
        nv21: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect,
        detectMRZ: Boolean
    ): MRZRecognitionResult? {
        // finderRect limits recognition to that area of the frame, and detectMRZ is passed through
        // unchanged.
        return recognizer.recognizeFromNv21InArea(
            nv21,
            width,
            height,
            orientation,
            finderRect,
            detectMRZ
        )
    }

    override fun parseMrzString(mrzString: String): MRZRecognitionResult? {
        val recognitionResult = recognizer.parseMrzString(mrzString)
        if (recognitionResult != null) {
            // The input is already text, so the averageRecognitionConfidence of every field and
            // the confidence of every MRZ line are set to 1.0. Fields keep all their other
            // properties. Each line is rebuilt from its recognizedString alone.
            return recognitionResult.copy(
                fields = recognitionResult.fields.map { f ->
                    f.copy(
                        averageRecognitionConfidence = 1.0
                    )
                },
                recognizedMRZLines = recognitionResult.recognizedMRZLines.map { f ->
                    MRZTextRecognitionResult(f.recognizedString, 1.0)
                },
            )
        }
        // A string the SDK cannot parse yields null, with no error raised.
        return null
    }

    override fun recognizeBitmap(bitmap: Bitmap?, orientation: Int): MRZRecognitionResult? {
        return recognizer.recognizeFromBitmap(bitmap, orientation)
    }

    override fun recognizeBgr(bgr: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult? {
        return recognizer.recognizeFromBgr(bgr, width, height, orientation)
    }

    override fun recognizeImageInRect(
        image: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect,
        detectMRZ: Boolean
    ): MRZRecognitionResult? {
        return recognizer.recognizeFromJpegInArea(
            image,
            width,
            height,
            orientation,
            finderRect,
            detectMRZ
        )
    }
}
