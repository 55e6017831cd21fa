/*
 * Exposes a bitmap that may be absent, so callers must handle null.
 */
package de.quaneza.data.common;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public interface BitmapSource {
    @Nullable
    Bitmap getBitmap();
}
