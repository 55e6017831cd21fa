/*
 * Implements the detector interface without doing any scanning. Each detect method queries the
 * license manager about the Barcode feature when one is supplied, then returns null. Every setter
 * does nothing.
 */
package app.barcode

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

/**
 * sapManager may be null, and in that case the detect methods skip the license query entirely.
 */
class LicenseOnlyBarcodeDetector(private val sapManager: SapManager?) : BarcodeDetector {

    override fun detectFromNv21Legacy(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        // The returned status is discarded, so a licensed call and an unlicensed call both return
        // null.
        sapManager?.checkLicenseStatus(SdkFeature.Barcode)

        return null
    }

    /**
     * Because the setters store nothing, configuration calls change no later behaviour.
     */
    override fun setSaveCameraPreviewFrame(saveCameraPreviewFrame: Boolean) {
    }

    override fun setScanMode(type: DetectorMode) {
    }

    override fun setHighSensitivityMode(highSensitivityModeEnabled: Boolean) {
    }

    override fun setBarcodeFormats(barcodeFormats: List<BarcodeFormat>) {

    }

    override fun detectFromNv21WithRectLegacy(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect): BarcodeScanningResult? {
        sapManager?.checkLicenseStatus(SdkFeature.Barcode)

        return null
    }


    override fun detectFromNv21(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect?): BarcodeScanningResult? {
        sapManager?.checkLicenseStatus(SdkFeature.Barcode)

        return null
    }

    /**
     * This overload makes its own query instead of delegating, so each call reaches the license
     * manager exactly once.
     */
    override fun detectFromNv21(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        sapManager?.checkLicenseStatus(SdkFeature.Barcode)

        return null
    }

    override fun detectFromJpeg(jpeg: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        sapManager?.checkLicenseStatus(SdkFeature.Barcode)

        return null
    }

    override fun setBarcodeScanEnabled(barcodeScanEnabled: Boolean) {
    }

    override fun detectFromBitmap(bitmap: Bitmap, frameOrientation: Int): BarcodeScanningResult? {
        sapManager?.checkLicenseStatus(SdkFeature.Barcode)

        return null
    }

    override fun detectFromArgbImage(img: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        sapManager?.checkLicenseStatus(SdkFeature.Barcode)

        return null
    }
}
