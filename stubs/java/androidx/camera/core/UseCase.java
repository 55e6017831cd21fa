// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): what a camera is bound to do (Preview,
// ImageCapture, ImageAnalysis).
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

public abstract class UseCase {

    final Size targetResolution;
    int targetRotation;
    /** The camera it is bound to, and the resolution chosen there; null while unbound. */
    StandInCamera camera;
    Size attachedResolution;

    UseCase(Size targetResolution, Integer targetRotation) {
        this.targetResolution = targetResolution;
        this.targetRotation = targetRotation != null ? targetRotation : Surface.ROTATION_0;
    }

    /** The resolution of the camera's output for this use case, or null while it is not bound. */
    public Size getAttachedSurfaceResolution() {
        return attachedResolution;
    }

    /** The bound camera started (true) or stopped (false) streaming. */
    void onActive(boolean active) {
    }
}
