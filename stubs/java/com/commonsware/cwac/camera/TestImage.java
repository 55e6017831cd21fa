// Part of the CWAC camera stand-in: the picture that the stand-in camera sees, a light page on a dark table.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

final class TestImage {

    private TestImage() {
    }

    private static int luma(int x, int y, int width, int height) {
        boolean page = x >= width / 5 && x < width * 4 / 5 && y >= height / 6 && y < height * 5 / 6;
        return page ? 220 : 50;
    }

    /** Writes the image as an NV21 frame (grey: U and V at 128) into frame. */
    static void fillNv21(byte[] frame, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) luma(x, y, width, height);
            }
        }
        java.util.Arrays.fill(frame, width * height, width * height * 3 / 2, (byte) 128);
    }

    static byte[] jpeg(int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = luma(x, y, width, height);
                pixels[y * width + x] = Color.rgb(v, v, v);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
