// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): what a camera reports.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();
}
