/*
 * Claim states mapped from their JSON names; DocumentClaimLinker ranks INREVIEW, SUBMITTED and
 * DONE and ignores NOSTATUS.
 */
package de.quaneza.mobile.data.documents.claim

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class Status {
    @SerializedName("NoStatus") NOSTATUS,
    @SerializedName("Submitted") SUBMITTED,
    @SerializedName("InReview") INREVIEW,
    @SerializedName("Done") DONE
}
