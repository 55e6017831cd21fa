// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): a bound camera, as
// ProcessCameraProvider.bindToLifecycle returns it.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
