// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): the controls of a bound camera. Each
// future fails while the camera is not active (its lifecycle is not started).
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    /** Fails with IllegalArgumentException for a ratio outside the zoom state's minimum and maximum. */
    ListenableFuture<Void> setZoomRatio(float ratio);

    /** Fails with IllegalArgumentException for a value outside [0, 1]. */
    ListenableFuture<Void> setLinearZoom(float linearZoom);

    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);

    ListenableFuture<Void> cancelFocusAndMetering();
}
