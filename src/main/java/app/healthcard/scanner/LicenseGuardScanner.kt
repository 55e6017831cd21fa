/*
 * Implements every scanner method by running the license status check for EHIC recognition and
 * then returning null, so no card is ever recognized through this class. The check's return value
 * is ignored, and the image arguments are never read. When the SapManager is null, the methods do
 * nothing at all and still return null. setValidationType has no effect because there is no
 * recognizer to configure.
 */
package app.healthcard.scanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.ValidationType
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature

/**
 * A null SapManager is accepted; every check is then skipped through the safe call.
 */
class LicenseGuardScanner(
    private val sapManager: SapManager?
) : HealthCardScanner {
    override fun recognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // The boolean result is discarded, so the outcome is null whether or not the license is
        // valid.
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    override fun recognizeBytes(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult? {
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    override fun recognizeBytesFast(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult? {
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    override fun recognizeRaw(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult? {
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    override fun recognizeBitmapOriented(
        image: Bitmap,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult? {
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    override fun recognizeBytesOriented(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult? {
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    /**
     * The finder region is ignored along with the frame data.
     */
    override fun recognizeWithFinder(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect
    ): HealthInsuranceCardRecognitionResult? {
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    override fun recognizeWithFinderFast(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect
    ): HealthInsuranceCardRecognitionResult? {
        sapManager?.checkLicenseStatus(SdkFeature.EHICRecognition)
        return null
    }

    /**
     * The validation type is discarded, since no recognizer exists here.
     */
    override fun setValidationType(validationType: ValidationType) {
        // No-op
    }
}
