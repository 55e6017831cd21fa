/*
 * Gson-mapped receipt line whose own annotations are merged with those of its claim items.
 */
package de.quaneza.mobile.data.documents.claim

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ReceiptPosition(
    val type: String,
    val annotations: List<String>?,
    @SerializedName("claim_items") val claimItems: List<ClaimItem>,
) : Serializable
