package app.ocr.orientation

import android.graphics.Bitmap
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.textorientation.model.TextOrientation

/**
 * A no-op Text Orientation Detector which only checks the OCR license status and never recognizes an orientation.
 */
class UnlicensedTextOrientationDetector(private val sapManager: SapManager?) : TextOrientationDetector {

    /**
     * With a null SapManager no license check runs. The check's result is not used, so
     * NOTRECOGNIZED is returned either way.
     */
    override fun detectOrientation(jpeg: ByteArray, width: Int, height: Int, requestedConfidence: Float): TextOrientation {
        sapManager?.checkLicenseStatus(SdkFeature.OCR)
        return TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED
    }

    override fun detectOrientation(bitmap: Bitmap, requestedConfidence: Float): TextOrientation {
        sapManager?.checkLicenseStatus(SdkFeature.OCR)
        return TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED
    }
}
