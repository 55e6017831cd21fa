package io.gallero.sdk.camera

/**
 * Changes to a Parameters object take effect only once it is passed back to setParameters, as the
 * pattern below shows.
 */
interface CameraParametersConfigurator {

    /**
     * Sets required camera parameters.
     * The preview can be configured based on view parameters.
     * The parameters should be applied like this:
     * ```java
     * Camera.Parameters params = camera.getParameters();
     * // Configure the parameters...
     * camera.setParameters(params);
     * ```
     * @param previewWidth width of the view preview in px. The view dimensions can be used to calculate
     * appropriate preview size.
     * @param previewHeight height of the view preview in px.
     * @param cameraPreviewMode camera preview mode.
     */
    fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: PreviewMode)
}
