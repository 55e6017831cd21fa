// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): the capture use case; a picture is a
// JPEG ImageProxy (one plane holding the JPEG) of the test image at the attached resolution, encoded on the IO
// executor, with quality 95 in CAPTURE_MODE_MAXIMIZE_QUALITY (0) and 80 in CAPTURE_MODE_MINIMIZE_LATENCY (1).
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {

    public abstract static class OnImageCapturedCallback {
        /** The receiver closes the image. */
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    private final int captureMode;
    private final Executor ioExecutor;

    private ImageCapture(Builder builder) {
        super(builder.targetResolution, builder.targetRotation);
        captureMode = builder.captureMode;
        ioExecutor = builder.ioExecutor;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    /** Takes a picture; the callback runs on executor, with an error unless the bound camera streams. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        StandInCamera camera = this.camera;
        if (camera == null || !camera.isActive()) {
            executor.execute(() -> callback.onError(new ImageCaptureException(
                    ImageCaptureException.ERROR_CAMERA_CLOSED, "Not bound to a streaming camera", null)));
            return;
        }
        Size size = attachedResolution;
        int rotation = camera.rotationDegrees(targetRotation);
        int quality = captureMode == 1 ? 80 : 95;
        Executor io = ioExecutor != null ? ioExecutor : Runnable::run;
        io.execute(() -> {
            ImageProxy image = TestImage.jpeg(size.getWidth(), size.getHeight(), quality, rotation);
            executor.execute(() -> callback.onCaptureSuccess(image));
        });
    }

    public static final class Builder {
        private Size targetResolution;
        private Integer targetRotation;
        private int captureMode = 1;
        private Executor ioExecutor;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setIoExecutor(Executor executor) {
            ioExecutor = executor;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }
}
