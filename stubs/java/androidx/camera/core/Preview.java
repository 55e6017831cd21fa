// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): the preview use case; while its camera
// streams, it asks its surface provider (a PreviewView) for a surface.
package androidx.camera.core;

import android.util.Size;

/**
 * Requests a surface from the provider when its bound camera starts streaming, or when a provider
 * is set during streaming, and cancels the pending request on stop or provider change.
 */
public final class Preview extends UseCase {

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;
    private SurfaceRequest request;

    private Preview(Builder builder) {
        super(builder.targetResolution, builder.targetRotation);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        onActive(false);
        this.surfaceProvider = surfaceProvider;
        if (camera != null && camera.isActive()) {
            onActive(true);
        }
    }

    @Override
    void onActive(boolean active) {
        if (active && surfaceProvider != null && attachedResolution != null) {
            request = new SurfaceRequest(attachedResolution);
            surfaceProvider.onSurfaceRequested(request);
        } else if (!active && request != null) {
            request.cancel();
            request = null;
        }
    }

    public static final class Builder {
        private Size targetResolution;
        private Integer targetRotation;

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(this);
        }
    }
}
