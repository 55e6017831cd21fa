package de.quaneza.data.common;

import android.graphics.Bitmap;

import androidx.annotation.o0;

/**
 * Provides a Bitmap on request; see the annotation on getBitmap for its contract.
 */
public interface BitmapSource {
    @o0
    Bitmap getBitmap();
}
