/*
 * Kind of chat message, mapped by Gson to lowercase wire names.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class MessageType {
    @SerializedName("text")
    TEXT,

    @SerializedName("document")
    DOCUMENT
}
