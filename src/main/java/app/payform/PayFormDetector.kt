/*
 * Abstraction over pay-form analysis of camera frames in JPEG, NV21 or BGR form. Each method takes
 * the raw bytes, the frame dimensions and an orientation. The preview methods return a detection
 * result and the recognize methods a full recognition; either may be null.
 */
package app.payform

import io.gallero.sdk.core.payformscanner.PayFormDetectionResult
import io.gallero.sdk.core.payformscanner.model.PayFormRecognitionResult

interface PayFormDetector {

    fun recognizeJpeg(jpeg: ByteArray, width: Int, height: Int, orientation: Int): PayFormRecognitionResult?

    fun detectNv21Preview(nv21: ByteArray, previewWidth: Int, previewHeight: Int, orientation: Int): PayFormDetectionResult?

    fun recognizeNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int): PayFormRecognitionResult?

    fun detectBgrPreview(bgr: ByteArray, previewWidth: Int, previewHeight: Int, orientation: Int): PayFormDetectionResult?

    fun recognizeBgr(bgr: ByteArray, width: Int, height: Int, orientation: Int): PayFormRecognitionResult?
}
