// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): the analysis use case; while its
// camera streams, its analyzer gets a YUV_420_888 frame every 33 ms on its executor. With STRATEGY_KEEP_ONLY_LATEST
// (0) a frame is dropped while the analyzer still holds an open image; with STRATEGY_BLOCK_PRODUCER (1) while it
// holds as many as the image queue depth.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final int openImageLimit;
    private final AtomicInteger openImages = new AtomicInteger();
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis(Builder builder) {
        super(builder.targetResolution, builder.targetRotation);
        openImageLimit = builder.backpressureStrategy == 1 ? Math.max(1, builder.imageQueueDepth) : 1;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    /** Called by the camera for each frame. */
    void offerFrame() {
        Executor executor = this.executor;
        Analyzer analyzer = this.analyzer;
        Size size = attachedResolution;
        if (analyzer == null || size == null || openImages.get() >= openImageLimit) {
            return;
        }
        openImages.incrementAndGet();
        ImageProxy image = TestImage.yuv(size.getWidth(), size.getHeight(), camera.rotationDegrees(targetRotation),
                openImages::decrementAndGet);
        try {
            executor.execute(() -> analyzer.analyze(image));
        } catch (RejectedExecutionException shutDown) {
            image.close();
        }
    }

    public static final class Builder {
        private Size targetResolution;
        private Integer targetRotation;
        private int backpressureStrategy;
        private int imageQueueDepth = 6;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            backpressureStrategy = strategy;
            return this;
        }

        public Builder setImageQueueDepth(int depth) {
            imageQueueDepth = depth;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
