/*
 * Holds the data of one stored document, with claim, resolution and payment details attached, and
 * implements DocumentItem. Besides the claim data, resolution data and profile id, fields have no
 * setters. The profile id is filled in by callers after loading, and the thumbnail path is built
 * from it and the document id. The copy constructor lets subclasses start from an existing
 * document.
 */
package de.quaneza.mobile.data.documents;

import androidx.annotation.Keep;
import androidx.annotation.VisibleForTesting;

import com.google.gson.annotations.SerializedName;

import de.quaneza.mobile.data.documents.claim.ClaimStatusHolder;
import de.quaneza.mobile.data.documents.claim.ResolutionSummary;
import de.quaneza.mobile.data.documents.payment.PaymentData;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Keep
public class Document implements DocumentItem {

    private String description;

    private Date created;

    @SerializedName("payment_data")
    private PaymentData paymentData;

    private DocumentType type;

    /**
     * Copies field references, not the objects they point to, so the copy shares claim, resolution
     * and payment data with the source.
     */
    protected Document(Document toBeCopied) {
        uuid = toBeCopied.getId();
        name = toBeCopied.name;
        description = toBeCopied.description;
        category = toBeCopied.category;
        created = toBeCopied.created;
        profileId = toBeCopied.profileId;

        isMarkedPaidByCustomer = toBeCopied.isMarkedPaidByCustomer;
        read = toBeCopied.read;
        claimData = toBeCopied.claimData;
        type = toBeCopied.type;
        resolutionData = toBeCopied.resolutionData;
        paymentData = toBeCopied.paymentData;
    }

    public Document() {
    }

    @Override
    @NotNull
    public String getProfileId() {
        return profileId;
    }

    @Override
    public void setProfileId(@NotNull String profileId) {
        this.profileId = profileId;
    }

    private String uuid;
    private String category;
    private String name;

    private Boolean read;

    private String profileId;

    @SerializedName("marked_as_paid") private Boolean isMarkedPaidByCustomer;

    private static final String THUMBNAIL_URL_FORMAT = "/api/user/customer/profiles/%s/documents/%s/thumbnail";

    private ClaimStatusHolder claimData;

    private ResolutionSummary resolutionData;

    /**
     * Example: profile p1 and document d7 give
     * /api/user/customer/profiles/p1/documents/d7/thumbnail, a path without host.
     */
    public static String buildDocumentThumbnail(String profileId, String documentId) {
        return String.format(THUMBNAIL_URL_FORMAT, profileId, documentId);
    }

    @Override
    public String getId() {
        return uuid;
    }

    public String getDescription() {
        return description;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public String getCategoryId() {
        return category;
    }

    @NotNull
    public DocumentType getType() {
        return type;
    }

    @Override
    @Nullable
    public ClaimStatusHolder getClaimableInfo() {
        return claimData;
    }

    @Override public PaymentData getPaymentData() { return paymentData; }

    @Override
    public boolean hasPaidMark() {
        return false;
    }

    @Override
    @NotNull
    public String getThumbnail() {
        // Uses profileId, so setProfileId must have run first for the path to name the right
        // profile.
        return buildDocumentThumbnail(profileId, uuid);
    }

    @Override
    @Nullable
    public String getTrackingLabel() {
        return getCategoryId();
    }

    @Override
    @Nullable
    public ResolutionSummary getResolutionData() { return resolutionData; }

    @Override
    @NotNull
    public Date getDate() { return created; }

    /**
     * A document without a read flag counts as read.
     */
    @Override
    public boolean isRead() {
        return read == null || read;
    }

    /**
     * Boxed and returned as stored, so it is null when the flag was never set.
     */
    public Boolean isMarkedPaidByCustomer() {
        return isMarkedPaidByCustomer;
    }

    @VisibleForTesting
    public static Document createDocument(String id, String category, Boolean isMarkedPaidByCustomer) {
        Document doc = new Document();
        doc.uuid = id;
        doc.category = category;
        doc.isMarkedPaidByCustomer = isMarkedPaidByCustomer;

        return doc;
    }

    public void setClaimData(ClaimStatusHolder claimData) {
        this.claimData = claimData;
    }

    public void setResolutionData(ResolutionSummary resolutionData) { this.resolutionData = resolutionData; }

    public void setPayable(Boolean isPayable) {
        // Requires paymentData to be non-null; records that OCR ran and stores the payable flag,
        // which may be null.
        paymentData.setOCRed(true);
        paymentData.setPayable(isPayable);
    }
}
