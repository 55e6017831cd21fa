/*
 * Holds the byte counts of a transfer and, once it is finished, its data. Package-private setters
 * fill these in.
 */
package de.quaneza.mobile.data.documents;

public class FileTransferProgress {

    private long transferred;
    private long totalSize;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    /**
     * The long counts are narrowed to int, so only values up to Integer.MAX_VALUE read back
     * unchanged.
     */
    public int getTransferred() {
        return (int) transferred;
    }

    public int getTotalSize() {
        return (int) totalSize;
    }

    public boolean hasData() {
        return data != null;
    }

    void setData(byte[] data) {
        this.data = data;
        // Finished data sets both counts to its length: 2048 bytes give 2048 of 2048. data must
        // not be null.
        transferred = totalSize = data.length;
    }

    void setProgress(long transferredBytes, long totalSize) {
        transferred = transferredBytes;
        this.totalSize = totalSize;
    }

}
