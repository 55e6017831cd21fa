package de.quaneza.mobile.data.documents;

import androidx.annotation.Nullable;

import de.quaneza.mobile.data.transfer.Page;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DocumentSubmission implements DocumentCountable {

    /**
     * Shared by all instances and incremented on each construction, so submissions get ids 1, 2, 3
     * in creation order.
     */
    private static int instanceCounter = 1;

    private int id;
    private List<Page> pages;

    private boolean pdpConfirmed;
    private String profileId;
    private String todoId;

    /**
     * Boxed and passed through unchanged, so it may be null, while pdpConfirmed is a primitive.
     */
    private Boolean paymentExtractionConfirmed;

    public DocumentSubmission(String profileId,
                              boolean pdpConfirmed,
                              Boolean paymentExtractionConfirmed,
                              List<Page> pages,
                              @Nullable String todoId) {
        id = instanceCounter++;
        this.profileId = profileId;
        this.pdpConfirmed = pdpConfirmed;
        this.paymentExtractionConfirmed = paymentExtractionConfirmed;

        this.pages = pages;
        this.todoId = todoId;
    }

    @Override
    public int getCount() {
        // Returns the sequence id, not the number of pages.
        return id;
    }

    public List<Page> getPages() {
        return pages;
    }

    public String getTodoId() {
        return todoId;
    }

    public Boolean getPaymentExtractionConfirmed() {
        return paymentExtractionConfirmed;
    }

    public boolean isPdpConfirmed() {
        return pdpConfirmed;
    }

    @Override
    @NotNull
    public String getProfileId() {
        return profileId;
    }
}
