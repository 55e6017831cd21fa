/*
 * Callback that receives the cumulative bytes written and the body's total length, both as ints.
 */
package de.quaneza.mobile.data.transfer;

public interface ProgressListener {
    void onProgress(int totalBytesWritten, int contentLength);
}
