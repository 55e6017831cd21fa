/*
 * States of a to-do as read from JSON, each known value mapped from its snake_case string. UNKNOWN
 * alone has no SerializedName and is marked DeserializeFallback instead.
 */
package de.quaneza.mobile.data.todos

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import de.quaneza.mobile.data.util.DeserializeFallback

@Keep
enum class ToDoState {
    @SerializedName("customer_action_required") CUSTOMER_ACTION_REQUIRED,
    @SerializedName("agent_action_required") AGENT_ACTION_REQUIRED,
    @SerializedName("completed") COMPLETED,
    @DeserializeFallback UNKNOWN
}
