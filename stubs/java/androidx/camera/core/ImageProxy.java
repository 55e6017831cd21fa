// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): one image from the camera; closing it
// frees its place for the next one.
package androidx.camera.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }

    @Override
    void close();

    int getWidth();

    int getHeight();

    /** An android.graphics.ImageFormat: YUV_420_888 from analysis, JPEG from capture. */
    int getFormat();

    Rect getCropRect();

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();
}
