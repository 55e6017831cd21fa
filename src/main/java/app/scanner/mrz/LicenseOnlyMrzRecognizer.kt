/*
 * Fulfils the MrzRecognizer contract without recognizing anything. When a SapManager is held,
 * every method asks it for the license status of SdkFeature.MRZRecognition and then returns null,
 * whatever the check answers. None of the image, size, orientation or text arguments is ever read.
 */
package app.scanner.mrz

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature

/**
 * With a null sapManager the safe call skips the run block, so each method does nothing but return
 * null.
 */
class LicenseOnlyMrzRecognizer(private var sapManager: SapManager?) : MrzRecognizer {
    override fun recognizeImage(
        image: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int
    ): MRZRecognitionResult? {
        sapManager?.run {
            checkLicenseStatus(SdkFeature.MRZRecognition)
        }
        return null
    }

    override fun recognizeNv21(
        nv21: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int
    ): MRZRecognitionResult? {
        sapManager?.run {
            checkLicenseStatus(SdkFeature.MRZRecognition)
        }
        return null
    }

    /**
     * When MrzFrameHandler.handleFrame gets null here, it also calls recognizeNv21. A frame with a
     * finder rectangle therefore causes two license checks in this class, besides the handler's
     * own check, and still counts as handled.
     */
    override fun recognizeNv21InRect(
        nv21: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect,
        detectMRZ: Boolean
    ): MRZRecognitionResult? {
        sapManager?.run {
            checkLicenseStatus(SdkFeature.MRZRecognition)
        }
        return null
    }

    override fun parseMrzString(mrzString: String): MRZRecognitionResult? {
        sapManager?.run {
            checkLicenseStatus(SdkFeature.MRZRecognition)
        }
        return null
    }

    /**
     * The Bitmap, like the byte arrays elsewhere, may be null here without effect.
     */
    override fun recognizeBitmap(bitmap: Bitmap?, orientation: Int): MRZRecognitionResult? {
        sapManager?.run {
            checkLicenseStatus(SdkFeature.MRZRecognition)
        }
        return null
    }

    override fun recognizeBgr(bgr: ByteArray?, width: Int, height: Int, orientation: Int): MRZRecognitionResult? {
        sapManager?.run {
            checkLicenseStatus(SdkFeature.MRZRecognition)
        }
        return null
    }

    override fun recognizeImageInRect(
        image: ByteArray?,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect,
        detectMRZ: Boolean
    ): MRZRecognitionResult? {
        sapManager?.run {
            checkLicenseStatus(SdkFeature.MRZRecognition)
        }
        return null
    }
}
