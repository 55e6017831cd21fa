// Part of the CameraX stand-in (androidx.camera, not served by the registries this build reaches), used by its
// ProcessCameraProvider: the camera device. A camera is a device, so this is a plain one: a sensor turned 90 degrees
// (270 when it faces front) with the output sizes 640x480, 1280x720 and 1280x960, no zoom (ratio 1 only), focus that
// succeeds at once, and a test image (a light page on a dark table) for every frame and picture. It streams while
// active, that is while the lifecycle it is bound to is started.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class StandInCamera implements Camera, CameraControl, CameraInfo {

    private static final long FRAME_INTERVAL_MS = 33;
    private static final Size[] OUTPUT_SIZES = {new Size(640, 480), new Size(1280, 720), new Size(1280, 960)};

    private static final class Zoom implements ZoomState {
        @Override
        public float getZoomRatio() {
            return 1f;
        }

        @Override
        public float getMinZoomRatio() {
            return 1f;
        }

        @Override
        public float getMaxZoomRatio() {
            return 1f;
        }

        @Override
        public float getLinearZoom() {
            return 0f;
        }
    }

    private final int lensFacing;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;
    private final List<UseCase> useCases = new ArrayList<>();
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new Zoom());
    private volatile boolean active;

    public StandInCamera(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** Attaches the use cases, each at the output size nearest its target resolution. */
    public void bind(UseCase... cases) {
        for (UseCase useCase : cases) {
            if (useCase == null || useCases.contains(useCase)) {
                continue;
            }
            if (useCase.camera != null) {
                throw new IllegalStateException("The use case is bound to another camera");
            }
            Size fallback = useCase instanceof ImageCapture ? OUTPUT_SIZES[2] : OUTPUT_SIZES[0];
            useCase.camera = this;
            useCase.attachedResolution = outputSize(useCase.targetResolution, fallback);
            useCases.add(useCase);
            if (active) {
                useCase.onActive(true);
            }
        }
    }

    public void unbindAll() {
        for (UseCase useCase : useCases) {
            if (active) {
                useCase.onActive(false);
            }
            useCase.camera = null;
            useCase.attachedResolution = null;
        }
        useCases.clear();
    }

    /** Starts (true) or stops (false) streaming to the bound use cases. */
    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        for (UseCase useCase : new ArrayList<>(useCases)) {
            useCase.onActive(active);
        }
        mainThread.removeCallbacks(nextFrame);
        if (active) {
            mainThread.postDelayed(nextFrame, FRAME_INTERVAL_MS);
        }
    }

    boolean isActive() {
        return active;
    }

    /** The clockwise turn that shows the sensor's image upright on a display at targetRotation (Surface.ROTATION_*). */
    int rotationDegrees(int targetRotation) {
        int degrees = 90 * targetRotation;
        return lensFacing == CameraSelector.LENS_FACING_FRONT ? (270 + degrees) % 360 : (90 - degrees + 360) % 360;
    }

    /** The output size nearest in shape, then in area, to target (taken landscape, as the sensor is). */
    private static Size outputSize(Size target, Size fallback) {
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0) {
            return fallback;
        }
        float width = Math.max(target.getWidth(), target.getHeight());
        float height = Math.min(target.getWidth(), target.getHeight());
        Size best = null;
        float bestShape = 0;
        float bestArea = 0;
        for (Size size : OUTPUT_SIZES) {
            float shape = Math.abs(size.getWidth() / (float) size.getHeight() - width / height);
            float area = Math.abs(size.getWidth() * (float) size.getHeight() - width * height);
            if (best == null || shape < bestShape - 0.01f || (Math.abs(shape - bestShape) <= 0.01f && area < bestArea)) {
                best = size;
                bestShape = shape;
                bestArea = area;
            }
        }
        return best;
    }

    private void deliverFrame() {
        if (!active) {
            return;
        }
        mainThread.postDelayed(nextFrame, FRAME_INTERVAL_MS);
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).offerFrame();
            }
        }
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    private <T> ListenableFuture<T> result(T value, Exception failure) {
        ResolvableFuture<T> future = ResolvableFuture.create();
        if (!active) {
            future.setException(new IllegalStateException("The camera is not active"));
        } else if (failure != null) {
            future.setException(failure);
        } else {
            future.set(value);
        }
        return future;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        return result(null, null);
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ZoomState zoom = zoomState.getValue();
        boolean inRange = ratio >= zoom.getMinZoomRatio() && ratio <= zoom.getMaxZoomRatio();
        return result(null, inRange ? null : new IllegalArgumentException("Zoom ratio " + ratio + " is out of range"));
    }

    @Override
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        boolean inRange = linearZoom >= 0 && linearZoom <= 1;
        return result(null, inRange ? null : new IllegalArgumentException("Linear zoom " + linearZoom + " is out of range"));
    }

    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        boolean anyPointOnImage = false;
        for (MeteringPoint point : action.points) {
            anyPointOnImage |= point.x >= 0 && point.x <= 1 && point.y >= 0 && point.y <= 1;
        }
        return result(new FocusMeteringResult(true),
                anyPointOnImage ? null : new IllegalArgumentException("No metering point lies on the image"));
    }

    @Override
    public ListenableFuture<Void> cancelFocusAndMetering() {
        return result(null, null);
    }
}
