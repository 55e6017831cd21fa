/*
 * Represents one status update of a document upload, keyed by the upload's count and carrying the
 * profile id, the created document id and a TransferStatus. The static factories are the only way
 * to build an entry, and each fixes the state and the progress numbers. ACTIVE copies a
 * TransferProgress, CANCEL and ERROR carry 0 of 0, and FINISHED uses its given value as both
 * progress and total.
 */
package de.quaneza.mobile.data.documents;

import de.quaneza.mobile.data.transfer.TransferProgress;
import de.quaneza.mobile.data.transfer.TransferStatus;

import org.jetbrains.annotations.NotNull;

public class UploadProgressEntry extends TransferProgress implements DocumentCountable {

    private int uploadId;
    private String profileId;
    private String documentName;
    private String documentId;
    private TransferStatus state;

    private UploadProgressEntry(int uploadId,
                                int progress,
                                int total,
                                String profileId,
                                String documentId,
                                TransferStatus state) {
        super(progress, total);
        this.uploadId = uploadId;
        this.profileId = profileId;
        this.documentId = documentId;
        this.state = state;
    }

    public static UploadProgressEntry createActive(int uploadId, TransferProgress progress,
                                                   String profileId) {
        return new UploadProgressEntry(uploadId, progress.getProgress(), progress.getTotal(),
                profileId, null, TransferStatus.ACTIVE);
    }

    static UploadProgressEntry createCancelled(int uploadId, String profileId) {
        return new UploadProgressEntry(uploadId, 0, 0, profileId, null, TransferStatus.CANCEL);
    }

    static UploadProgressEntry createFailed(int uploadId, String profileId) {
        return new UploadProgressEntry(uploadId, 0, 0, profileId, null, TransferStatus.ERROR);
    }

    /**
     * A null document id becomes an empty string, so a finished entry never returns null from
     * getDocumentId.
     */
    public static UploadProgressEntry createFinished(int uploadId, int progress, String profileId, String documentId) {
        return new UploadProgressEntry(uploadId, progress, progress, profileId,
                documentId == null ? "" : documentId, TransferStatus.FINISHED);
    }

    /**
     * The upload id doubles as the DocumentCountable count, matching the submission count that
     * DocumentUploadManager passes in.
     */
    @Override
    public int getCount() {
        return uploadId;
    }

    @Override
    public boolean isComplete() {
        return state == TransferStatus.FINISHED;
    }

    @NotNull
    @Override
    public String getProfileId() {
        return profileId;
    }

    public String getDocumentName() { return documentName; }

    public String getDocumentId() { return documentId; }

    public TransferStatus getState() {
        return state;
    }

}
