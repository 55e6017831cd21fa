/*
 * Defines the recognition contract implemented by HealthCardRecognizer, which forwards to
 * HICRecognizer, and by LicenseGuardScanner, which only checks the license.
 * HealthCardCameraHandler calls recognizeWithFinder for preview frames and recognizeBytesFast when
 * there is no finder region or that call returns null. Every method returns a nullable result.
 */
package app.healthcard.scanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.ValidationType
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult

/**
 * Recognizes health insurance cards in bitmaps and raw frame data.
 */
interface HealthCardScanner {
    fun recognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult?
    fun recognizeBytes(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?
    fun recognizeBytesFast(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?
    fun recognizeRaw(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

    fun recognizeBitmapOriented(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult?
    fun recognizeBytesOriented(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

    fun recognizeWithFinder(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect): HealthInsuranceCardRecognitionResult?
    fun recognizeWithFinderFast(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect): HealthInsuranceCardRecognitionResult?

    fun setValidationType(validationType: ValidationType)
}
