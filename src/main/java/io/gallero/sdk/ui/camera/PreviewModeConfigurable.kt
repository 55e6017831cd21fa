package io.gallero.sdk.ui.camera

/**
 * A view that follows the camera's zoom level (ZoomFinderOverlayView passes it on).
 */
interface PreviewModeConfigurable {
    fun setUiZoomLevel(zoomLevel: Float)
}
