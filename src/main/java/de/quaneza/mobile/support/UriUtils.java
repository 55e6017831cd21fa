/*
 * Reads content behind a URI through the app's ContentResolver. It provides the full byte content,
 * plus the display name and size columns from OpenableColumns. getSize prefers the provider's size
 * column. Only when the query returns no cursor does it fall back to reading every byte and
 * counting them.
 */
package de.quaneza.mobile.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriUtils {
  public static byte[] readBytes(final Context context, final Uri uri) throws IOException {
    final ContentResolver contentResolver = context.getContentResolver();
    final InputStream is = contentResolver.openInputStream(uri);

    final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    // 16 KiB chunk buffer: 1024 << 4 = 16384.
    final byte[] buffer = new byte[1024 << 4];
    int len;

    try {
      while ((len = is.read(buffer, 0, buffer.length)) != -1) {
        byteBuffer.write(buffer, 0, len);
      }
    } finally {
      // The stream is closed even when a read throws.
      is.close();
    }

    byteBuffer.flush();

    return byteBuffer.toByteArray();
  }

  @Nullable
  public static String getDisplayName(final Context context, final Uri uri) {
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

    String string = null;
    try {
      // The result stays null when the provider returns no cursor or no rows.
      if (cursor != null && cursor.moveToFirst()) {
        final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        string = cursor.getString(index);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return string;
  }

  public static long getSize(final Context context, final Uri uri) throws IOException {
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

    long size;
    if (cursor != null) {
      try {
        cursor.moveToFirst();
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        size = cursor.getLong(sizeIndex);
      } finally {
        cursor.close();
      }
    } else {
      // Loads the whole content into memory just to measure its length.
      size = UriUtils.readBytes(context, uri).length;
    }

    return size;
  }
}
