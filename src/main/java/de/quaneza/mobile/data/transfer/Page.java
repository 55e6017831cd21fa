/*
 * Holds one upload unit: the raw bytes, their DataType, and an optional file name and Uri.
 * FileUploader sums getBytes().length to get the progress total, and ProgressRequestBody sends the
 * bytes with the media type of their DataType.
 */
package de.quaneza.mobile.data.transfer;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contains the data of an image or pdf file
 */
@Keep
public class Page {
    private final byte[] bytes;
    private final DataType type;
    private final String fileName;
    private final Uri fileUri;

    /**
     * The shorter constructors pass null for the missing file name and Uri.
     */
    public Page(byte[] bytes, DataType type) {
        this(bytes, type, null, null);
    }

    public Page(byte[] bytes, DataType type, String fileName) {
        this(bytes, type, fileName, null);
    }

    public Page(@NonNull byte[] bytes, @NonNull DataType type, @Nullable String fileName, @Nullable Uri fileUri) {
        this.bytes = bytes;
        this.type = type;
        this.fileName = fileName;
        this.fileUri = fileUri;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public DataType getType() {
        return type;
    }
}
