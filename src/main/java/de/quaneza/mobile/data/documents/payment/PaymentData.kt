package de.quaneza.mobile.data.documents.payment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * JSON keys are snake_case via SerializedName; isPayable may stay null, but isOCRed is required.
 */
@Keep
class PaymentData(val provider: String, val reference: String, @SerializedName("is_payable") var isPayable: Boolean? = null, @SerializedName("is_ocred") var isOCRed: Boolean) : Serializable
