package de.quaneza.mobile.data.transfer;

/**
 * A transfer status
 */
public enum TransferStatus {
    /**
     * Plain states with no data; nothing here limits which state may follow which.
     */
    ACTIVE,
    FINISHED,
    ERROR,
    CANCEL
}
