/*
 * Static helpers for an app-private temp folder and for writing bytes to content URIs.
 * writeTempFile stores bytes as name.pdf under getTempDir, and clearTempFiles deletes that
 * folder's entries. saveDocument, copyFileToUri and writeBytesToUri all end in writeBytesToUri,
 * which opens the URI for writing through the ContentResolver.
 */
package de.quaneza.mobile.support;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.quaneza.mobile.analytics.AnalyticsTracker;
import de.quaneza.mobile.data.common.UriProvider;
import de.quaneza.mobile.data.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
  public static File writeTempFile(final Context context, final String name, final byte[] data) throws IOException {
    // The extension is always .pdf, and an existing file with the same name is overwritten.
    String path = String.format("%s/%s.pdf", getTempDir(context), name);
    File newFile = new File(path);


    try (FileOutputStream stream = new FileOutputStream(newFile)) {
      stream.write(data);
    }

    return newFile;
  }

  public static void clearTempFiles(final Context context) {
    // Only direct entries are deleted; delete() fails on a non-empty subfolder, and its result is
    // ignored.
    final File[] files = getTempDir(context).listFiles();
    for (final File file : files) {
      file.delete();
    }
  }

  public static File getTempDir(final Context context) {
    // mkdirs runs on every call so callers can assume the folder exists.
    File dir = new File(context.getFilesDir().getPath() + "/temp");
    dir.mkdirs();
    return dir;
  }

  public static void saveDocument(final Context applicationContext, final UriProvider holder, final byte[] docbytes) throws IOException {
    // Missing input is reported to analytics as a NullPointerException, and the method returns
    // without writing or throwing.
    if (holder == null || holder.getUri() == null || docbytes == null) {
      AnalyticsTracker.getInstance(applicationContext).recordException(new NullPointerException(
          String.format("writeFileFromUri: Holder(%b) uri(%b) docbytes(%b)", holder == null, holder != null && holder.getUri() == null, docbytes == null)
      ));
      return;
    }
    try {
      writeBytesToUri(applicationContext, holder.getUri(), docbytes);
    } catch (IOException ex) {
      DebugLog.logException(ex);
      throw ex;
    }
  }

  public static void copyFileToUri(final Context context, final Uri documentUri, final File file) throws IOException {
    // The whole file is read into memory before writing.
    final byte[] data = kotlin.io.FilesKt.readBytes(file);
    writeBytesToUri(context, documentUri, data);
  }

  public static void writeBytesToUri(final Context context, final Uri documentUri, final byte[] data) throws IOException {
    // Mode "w" opens the target for writing; try-with-resources closes the stream and then the
    // descriptor.
    try (ParcelFileDescriptor targetFile = context.getContentResolver().openFileDescriptor(documentUri, "w");
         FileOutputStream fileOutputStream = new FileOutputStream(targetFile.getFileDescriptor())) {
      fileOutputStream.write(data);
    }
  }
}
