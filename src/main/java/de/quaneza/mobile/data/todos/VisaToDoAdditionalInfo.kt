/*
 * Holds the visa expiry date, read from the visa_expiry JSON key.
 */
package de.quaneza.mobile.data.todos

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
class VisaToDoAdditionalInfo(
    @SerializedName("visa_expiry")
    val visaExpiry: Date
)
