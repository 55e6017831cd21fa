/*
 * Rating states, mapped by Gson to the lowercase names pending and read.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class RatingStatus {
    @SerializedName("pending")
    PENDING,

    @SerializedName("read")
    READ,

}
