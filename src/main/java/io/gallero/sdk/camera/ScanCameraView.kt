/*
 * Adapts the CWAC camera host for scanning: its overridden hooks answer the library from mutable
 * properties such as facing, preview mode, default sizes and sound flags. saveImage hands the
 * image bytes, orientation and current finderRectF to every registered PictureCallback, in
 * registration order.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PointF
import android.hardware.Camera
import app.camera.CameraSettings
import app.device.logging.Logger
import app.device.logging.LoggerFactory

class ScanCameraView(context: Context)
    : com.commonsware.cwac.camera.SimpleCameraHost(context) {

    private val threadGuard: Logger = LoggerFactory.getLogger()

    /**
     * Insertion-ordered set: registering the same callback twice has no effect, and delivery
     * follows registration order. All access locks on the set itself.
     */
    private val pictureCallbacks = LinkedHashSet<PictureCallback>()

    fun addPictureCallback(pictureCallback: PictureCallback): Unit {
        threadGuard.logMethod()

        synchronized(pictureCallbacks) {
            pictureCallbacks.add(pictureCallback)
        }
    }

    fun removePictureCallback(pictureCallback: PictureCallback): Unit {
        threadGuard.logMethod()

        synchronized(pictureCallbacks) {
            pictureCallbacks.remove(pictureCallback)
        }
    }

    var cameraFacing: CameraFacing = CameraFacing.BACK

    override fun useFrontFacingCamera(): Boolean {

        // FRONT_MIRRORED picks the same front camera as FRONT; mirroring is not applied in this
        // class.
        return when (cameraFacing) {
            CameraFacing.BACK -> false
            CameraFacing.FRONT,
            CameraFacing.FRONT_MIRRORED -> true
        }
    }

    var previewMode: PreviewMode = PreviewMode.FILL_IN

    override fun useFullBleedPreview(): Boolean {

        return when (previewMode) {
            PreviewMode.FIT_IN -> false
            PreviewMode.FILL_IN -> true
        }
    }

    override fun getRecordingHint(): com.commonsware.cwac.camera.CameraHost.RecordingHint = com.commonsware.cwac.camera.CameraHost.RecordingHint.STILL_ONLY

    /**
     * Default picture size.
     */
    var defaultPictureSize: Camera.Size? = null

    override fun getPictureSize(xact: com.commonsware.cwac.camera.PictureTransaction?, parameters: Camera.Parameters): Camera.Size {
        threadGuard.logMethod()

        // An explicitly set defaultPictureSize wins; otherwise the largest size the camera reports
        // is used.
        return defaultPictureSize ?: CameraSettings.findLargestPictureSize(parameters)
    }

    /**
     * Default preview size.
     */
    var defaultPreviewSize: Camera.Size? = null

    override fun getPreviewSize(displayOrientation: Int, width: Int, height: Int, parameters: Camera.Parameters): Camera.Size {
        threadGuard.logMethod()

        // Same precedence as getPictureSize: a set defaultPreviewSize skips the aspect-ratio
        // search.
        return defaultPreviewSize ?: computePreviewSize(displayOrientation, width, height, parameters)
    }

    override fun adjustPreviewParameters(parameters: Camera.Parameters): Camera.Parameters {
        threadGuard.logMethod()

        super.adjustPreviewParameters(parameters)

        // Set after super.adjustPreviewParameters so NV21 overrides any preview format the base chose.
        parameters.previewFormat = ImageFormat.NV21

        return parameters
    }

    /**
     * Defaults to a no-op object so that getShutterCallback returns a non-null callback whenever
     * shutterSoundEnabled is true.
     */
    @JvmField var shutterCallback: Camera.ShutterCallback = NoOpShutterCallback

    var shutterSoundEnabled: Boolean = true

    override fun getShutterCallback(): Camera.ShutterCallback? = if (shutterSoundEnabled) shutterCallback else null

    var autoFocusSoundEnabled: Boolean = true

    override fun onAutoFocus(success: Boolean, camera: Camera) {
        // When disabled, the base implementation is skipped entirely rather than called.
        if (autoFocusSoundEnabled) super.onAutoFocus(success, camera)
    }

    override fun saveImage(xact: com.commonsware.cwac.camera.PictureTransaction, image: ByteArray, imageOrientation: Int) {
        threadGuard.logMethod()
        // Holding the lock during iteration keeps concurrent add or remove calls from changing the
        // set mid-delivery.
        synchronized(pictureCallbacks) {
            pictureCallbacks.forEach { it.onPictureTaken(image, imageOrientation, finderRectF) }
        }
    }

    private object NoOpShutterCallback : Camera.ShutterCallback {
        override fun onShutter() {}
    }

    private fun computePreviewSize(displayOrientation: Int, width: Int, height: Int, parameters: Camera.Parameters): Camera.Size {
        threadGuard.logMethod()

        val pictureSize = CameraSettings.findLargestPictureSize(parameters)
        // Example: a largest picture of 4000x3000 gives a ratio of 1.333, and that ratio is used
        // to pick a supported preview size by aspect.
        val pictureSizeRatio = pictureSize.width.toDouble() / pictureSize.height.toDouble()
        val bestPreviewSize = CameraSettings.findPictureSizeByAspect(parameters.supportedPreviewSizes, pictureSizeRatio)

        return bestPreviewSize
    }

    /**
     * Sent unchanged with every picture; the empty default makes ProcessingCameraBase skip its
     * crop step.
     */
    var finderRectF: List<PointF> = emptyList()
}
