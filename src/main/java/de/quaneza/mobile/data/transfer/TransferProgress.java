package de.quaneza.mobile.data.transfer;

/**
 * Base class for Progress classes used to describe the transfer progress
 */
public abstract class TransferProgress {
    private int progress;
    private int total;

    /**
     * progress and total are fixed at construction. Subclasses decide completion in isComplete,
     * not by comparing progress to total.
     */
    public TransferProgress(int progress, int total) {
        this.progress = progress;
        this.total = total;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

    public abstract boolean isComplete();
}
