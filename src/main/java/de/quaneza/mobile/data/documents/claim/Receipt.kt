/*
 * Gson-mapped receipt whose positions may be absent; ResolutionSummary treats null as an empty
 * list.
 */
package de.quaneza.mobile.data.documents.claim

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class Receipt(@SerializedName("receipt_positions") val positions: List<ReceiptPosition>?) :
    Serializable
