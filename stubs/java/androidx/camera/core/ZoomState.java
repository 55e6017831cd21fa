// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): a camera's zoom.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMinZoomRatio();

    float getMaxZoomRatio();

    /** The zoom between its minimum (0) and maximum (1). */
    float getLinearZoom();
}
