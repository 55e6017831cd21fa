/*
 * Declares the camera operations that frame handlers and scan screens rely on. Listeners are
 * registered in add and remove pairs for preview state, pictures, take-picture actions and preview
 * frames. The remaining methods set focus, zoom, flash, preview mode, camera facing and
 * orientation locks.
 */
package io.gallero.sdk.ui.camera

import io.gallero.sdk.camera.ActionCallback
import io.gallero.sdk.camera.CameraFacing
import io.gallero.sdk.camera.EventListener
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.PreviewMode
import io.gallero.sdk.camera.PreviewStateListener

/**
 * A camera view as the frame handlers and scan screens use it: preview frames go to the attached
 * frame handlers, pictures to the picture callbacks.
 */
interface CameraView {
    fun addCameraStateCallback(cameraStateCallback: PreviewStateListener)
    fun removeCameraStateCallback(cameraStateCallback: PreviewStateListener)
    fun getDelayAfterFocusCompleteMs(): Long
    fun setDelayAfterFocusCompleteMs(delay: Long)
    fun addPictureCallback(pictureCallback: PictureCallback)
    fun removePictureCallback(pictureCallback: PictureCallback)
    fun focusOrStart(acquireFocus: Boolean)
    fun addTakePictureCallback(cameraTakePictureCallback: ActionCallback)
    fun removeTakePictureCallback(cameraTakePictureCallback: ActionCallback)
    fun stopCamera()
    fun isFlashEnabled(use: Boolean)
    fun setUsePinchToZoom(usePinchToZoom: Boolean)
    fun setPreviewMode(previewMode: PreviewMode)
    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean)
    fun setCameraModule(cameraModule: CameraFacing)
    fun setCameraOpenCallback(cameraOpenCallback: EventListener)
    fun setOpticalZoomLevel(zoomLevel: Float)
    fun addFrameHandler(frameHandler: PreviewFrameHandler)
    fun removeFrameHandler(frameHandler: PreviewFrameHandler)
    fun lockOrientationLandscape(lockPicture: Boolean)
    fun lockOrientationPortrait(lockPicture: Boolean)
    fun focusAtCenterNoCallback()
    fun cancelFocus()
    /**
     * Returns the attached frame handler of the given class, or null if there is none.
     */
    fun <T : PreviewFrameHandler> getFrameHandler(clazz: Class<T>): T?
}
