/*
 * Keeps a snapshot of one camera's supported flash and focus modes, preview and picture formats
 * and sizes, copied from a Camera.Parameters by load, and turns them together with device build
 * fields into a text report. Because the class is a singleton, the last load call wins for every
 * injected user. buildReport adds the camera section only after load has run, and each list may
 * still be null if the parameters returned null for it.
 */
package app.device

import android.content.Context
import android.hardware.Camera
import android.os.Build
import app.core.R
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Loads and contains the capabilities of a certain camera.
 */
@Singleton
class CameraCapabilities @Inject constructor() {

    var supportedFlashModes: List<String>? = null
        private set
    var supportedFocusModes: List<String>? = null
        private set
    var supportedPreviewFormats: List<Int>? = null
        private set
    var supportedPictureFormats: List<Int>? = null
        private set
    var supportedPreviewSizes: List<Camera.Size>? = null
        private set
    var supportedPictureSizes: List<Camera.Size>? = null
        private set
    /**
     * Set only by load, and it decides whether buildReport appends the camera section.
     */
    var loaded: Boolean = false
        private set

    fun load(parameters: Camera.Parameters) {
        supportedFlashModes = parameters.supportedFlashModes
        supportedFocusModes = parameters.supportedFocusModes
        supportedPreviewFormats = parameters.supportedPreviewFormats
        supportedPictureFormats = parameters.supportedPictureFormats
        supportedPreviewSizes = parameters.supportedPreviewSizes
        supportedPictureSizes = parameters.supportedPictureSizes
        loaded = true
    }

    /**
     * Fills the device_info string resource with Build fields, then appends camera_capabilities
     * when loaded; a null list becomes an empty string, and formats are joined as integers with ",
     * ".
     */
    fun buildReport(context: Context): String {
        var res = context.getString(R.string.device_info,
                Build.PRODUCT,
                Build.DEVICE,
                Build.BOARD,
                Build.HARDWARE,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.HARDWARE,
                Build.SERIAL,
                Build.FINGERPRINT)

        if (loaded) {
            res += context.getString(R.string.camera_capabilities,
                    supportedFlashModes?.joinToString(", ") ?: "",
                    supportedFocusModes?.joinToString(", ") ?: "",
                    supportedPreviewFormats?.joinToString(", ") ?: "",
                    supportedPictureFormats?.joinToString(", ") ?: "",
                    joinSizes(", ", supportedPreviewSizes),
                    joinSizes(", ", supportedPictureSizes))
        }
        return res
    }

    /**
     * Formats each size as widthxheight, so sizes 640x480 and 1280x720 give "640x480, 1280x720"; a
     * null or empty list gives an empty string.
     */
    private fun joinSizes(separator: String, sizes: List<Camera.Size>?): String {
        var res = ""
        if (sizes != null) {
            for (size in sizes) {
                if (res.isNotEmpty()) {
                    res += separator
                }
                res += "${size.width}x${size.height}"
            }
        }
        return res
    }
}
