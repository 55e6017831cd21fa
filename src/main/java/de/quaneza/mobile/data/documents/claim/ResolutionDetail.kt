/*
 * Gson-mapped integer amounts that ResolutionSummary wraps in Money, plus optional receipts.
 * Invoice minus refund gives the summary's unrefunded amount.
 */
package de.quaneza.mobile.data.documents.claim

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ResolutionDetail(
    @SerializedName("refund_amount") val refundAmount: Int,
    @SerializedName("invoice_amount") val invoiceAmount: Int,
    @SerializedName("settlement_amount") val settlementAmount: Int,
    @SerializedName("disbursement_amount") val disbursementAmount: Int,
    @SerializedName("receipts") val receipts: List<Receipt>?,
) : Serializable
