/*
 * Progress event for FileUploader. An instance counts as complete only when it is built with the
 * list of uploaded ids, and that constructor also sets progress equal to total.
 */
package de.quaneza.mobile.data.transfer;

import androidx.annotation.Nullable;

import java.util.List;

public class UploadProgress extends TransferProgress {
    private List<String> uploadedFileIds;

    public UploadProgress(int progress, int total) {
        super(progress, total);
    }

    public UploadProgress(List<String> uploadedFileIds, int total) {
        super(total, total);

        this.uploadedFileIds = uploadedFileIds;
    }

    public boolean isComplete() {
        // A byte-count event showing 5000 of 5000 still returns false here.
        return uploadedFileIds != null;
    }

    @Nullable
    public List<String> getUploadedFileIds() {
        return uploadedFileIds;
    }
}
