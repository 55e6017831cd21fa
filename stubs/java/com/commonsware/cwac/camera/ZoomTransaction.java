// Stand-in for CWAC camera's ZoomTransaction (com.commonsware.cwac:camera, no registry serves it): one zoom change
// started by CameraView.zoomTo.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class ZoomTransaction {

    private final Camera camera;
    private final int level;
    private Runnable onComplete;

    ZoomTransaction(Camera camera, int level) {
        this.camera = camera;
        this.level = level;
    }

    public ZoomTransaction onComplete(Runnable onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    /** Sets the zoom step (kept within the camera's range) where the camera zooms, then runs onComplete. */
    public void go() {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(Math.max(0, Math.min(level, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
