/*
 * Gson-mapped claim record that ties an initiating document to its status and, once resolved, to
 * resolution details and resolution document ids.
 */
package de.quaneza.mobile.data.documents.claim

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Claim(
    val id: String,
    @SerializedName("initiating_document_id") val initiatingDocumentId: String,
    val status: Status,
    @SerializedName("resolution_document_details") val resolutionDetails: ResolutionDetail?,
    @SerializedName("resolution_documents") val resolutionDocumentsIds: List<String>?,
)
