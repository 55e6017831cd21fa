/*
 * Chat message states, mapped by Gson to lowercase wire names. The declaration order is
 * significant because setStatusWithCheck compares ordinals.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class MessageStatus {
    @SerializedName("sending")
    SENDING,

    @SerializedName("sent")
    SENT,

    @SerializedName("received")
    RECEIVED,

    @SerializedName("read")
    READ,

    @SerializedName("error")
    ERROR,

    /**
     * The wire value "closed" maps to the constant CLOSE.
     */
    @SerializedName("closed")
    CLOSE

}
