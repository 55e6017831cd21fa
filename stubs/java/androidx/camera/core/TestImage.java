// Part of the CameraX stand-in: what the stand-in camera sees (a light page on a dark table), as the camera's images.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds camera images in memory from a fixed pattern: luma 220 inside a centred box (the middle
 * three fifths of the width and two thirds of the height) and 50 outside. YUV frames keep every
 * chroma byte at 128 and a pixel stride of 1. JPEG frames encode the same grey pattern through a
 * Bitmap. The crop rect is always the whole image, and close runs onClose at most once.
 */
final class TestImage implements ImageProxy {

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        Plane(byte[] data, int rowStride) {
            buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }
    }

    private final int width;
    private final int height;
    private final int format;
    private final int rotationDegrees;
    private final PlaneProxy[] planes;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    private TestImage(int width, int height, int format, int rotationDegrees, PlaneProxy[] planes, Runnable onClose) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.rotationDegrees = rotationDegrees;
        this.planes = planes;
        this.onClose = onClose;
    }

    private static int luma(int x, int y, int width, int height) {
        boolean page = x >= width / 5 && x < width * 4 / 5 && y >= height / 6 && y < height * 5 / 6;
        return page ? 220 : 50;
    }

    /** A YUV_420_888 frame in three planes (U and V at 128: grey). */
    static ImageProxy yuv(int width, int height, int rotationDegrees, Runnable onClose) {
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                y[row * width + x] = (byte) luma(x, row, width, height);
            }
        }
        byte[] u = new byte[(width / 2) * (height / 2)];
        byte[] v = new byte[u.length];
        java.util.Arrays.fill(u, (byte) 128);
        java.util.Arrays.fill(v, (byte) 128);
        PlaneProxy[] planes = {new Plane(y, width), new Plane(u, width / 2), new Plane(v, width / 2)};
        return new TestImage(width, height, ImageFormat.YUV_420_888, rotationDegrees, planes, onClose);
    }

    /** A JPEG capture: one plane holding the JPEG file. */
    static ImageProxy jpeg(int width, int height, int quality, int rotationDegrees) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = luma(x, y, width, height);
                pixels[y * width + x] = Color.rgb(v, v, v);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        PlaneProxy[] planes = {new Plane(out.toByteArray(), 0)};
        return new TestImage(width, height, ImageFormat.JPEG, rotationDegrees, planes, () -> { });
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            onClose.run();
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public Rect getCropRect() {
        return new Rect(0, 0, width, height);
    }

    @Override
    public ImageInfo getImageInfo() {
        return () -> rotationDegrees;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }
}
