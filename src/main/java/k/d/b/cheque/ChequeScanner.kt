/*
 * Declares recognition calls for NV21 or BGR buffers, a Bitmap, or encoded bytes. Each may return
 * null, which ChequeCameraHandler treats as no cheque found.
 */
package k.d.b.cheque

import android.graphics.Bitmap
import io.gallero.chequescanner.model.Result

/**
 * Interface for SDK Cheque Recognizer API
 */
interface ChequeScanner {

    fun recognizeNv21(nv21: ByteArray,
                      width: Int, height: Int, orientation: Int): Result?

    fun recognizeBgr(bgr: ByteArray,
                     width: Int, height: Int, orientation: Int): Result?

    fun recognizeBitmap(image: Bitmap, orientation: Int): Result?

    fun recognizeBytes(image: ByteArray,
                       width: Int, height: Int, orientation: Int): Result?
}
