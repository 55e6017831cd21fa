/*
 * Implements every DcRecognizer method as a license check followed by a null result, so no
 * certificate is ever recognized. The optional SapManager decides whether the check runs at all.
 * Each call returns null whatever the check reports.
 */
package app.brireza

import android.graphics.Bitmap
import io.gallero.dcscanner.model.DisabilityCertificateRecognizerResultInfo
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature

class LicenseOnlyDcRecognizer(
    private val sapManager: SapManager?
) : DcRecognizer {
    /**
     * Without a SapManager, every method skips the license check and just returns null.
     */
    constructor() : this(null)

    /**
     * The same pattern repeats in all six methods; the image, size and orientation arguments are
     * not read.
     */
    override fun recognizeBitmap(
        image: Bitmap,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        // Check license if needed:
        sapManager?.checkLicenseStatus(SdkFeature.BrireZaRecognition)
        // Returning null makes DcFrameHandler.handleFrame return false and notify no listener.
        return null
    }

    override fun recognizeBitmapSecondary(
        image: Bitmap,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        sapManager?.checkLicenseStatus(SdkFeature.BrireZaRecognition)
        return null
    }

    override fun recognizeImageBytes(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        sapManager?.checkLicenseStatus(SdkFeature.BrireZaRecognition)
        return null
    }

    override fun recognizeNv21(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        sapManager?.checkLicenseStatus(SdkFeature.BrireZaRecognition)
        return null
    }

    override fun recognizeBgr(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        sapManager?.checkLicenseStatus(SdkFeature.BrireZaRecognition)
        return null
    }

    override fun recognizeImageBuffer(
        image: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): DisabilityCertificateRecognizerResultInfo? {
        sapManager?.checkLicenseStatus(SdkFeature.BrireZaRecognition)
        return null
    }
}
