package de.quaneza.mobile.data.documents.payment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * JSON keys are snake_case via SerializedName; isPayable may stay null, but isOCRed is required.
 * dueAt and paid describe a payment that is due, and whether it was made.
 */
@Keep
class PaymentData(val provider: String, val reference: String, @SerializedName("is_payable") var isPayable: Boolean? = null, @SerializedName("is_ocred") var isOCRed: Boolean, @SerializedName("due_at") val dueAt: Date? = null, val paid: Boolean = false) : Serializable
