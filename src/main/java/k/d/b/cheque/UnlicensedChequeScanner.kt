/*
 * Fills the ChequeScanner role when the SDK is unlicensed. Every method asks SapManager for the
 * Cheque license status, ignores the answer and returns null, so no cheque is ever recognized.
 */
package k.d.b.cheque

import android.graphics.Bitmap
import io.gallero.chequescanner.model.Result
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature

/**
 * Implementation of [ChequeScanner] that does not actually work.
 * It is intended to be used under unlicensed SDK.
 */
class UnlicensedChequeScanner(private var sapManager: SapManager) : ChequeScanner {

    override fun recognizeNv21(nv21: ByteArray,
                               width: Int, height: Int,
                               orientation: Int): Result? {
        sapManager.checkLicenseStatus(SdkFeature.Cheque)
        // This null makes ChequeCameraHandler.handleFrame return false without notifying any
        // handler.
        return null
    }

    override fun recognizeBgr(bgr: ByteArray,
                              width: Int, height: Int,
                              orientation: Int): Result? {
        sapManager.checkLicenseStatus(SdkFeature.Cheque)
        return null
    }

    override fun recognizeBitmap(image: Bitmap,
                                 orientation: Int): Result? {
        sapManager.checkLicenseStatus(SdkFeature.Cheque)
        return null
    }

    override fun recognizeBytes(image: ByteArray,
                                width: Int, height: Int,
                                orientation: Int): Result? {
        sapManager.checkLicenseStatus(SdkFeature.Cheque)
        return null
    }
}
