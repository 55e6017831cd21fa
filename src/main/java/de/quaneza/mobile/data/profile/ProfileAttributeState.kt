/*
 * Three states a profile attribute can take, which Gson maps from lowercase strings such as
 * "enabled".
 */
package de.quaneza.mobile.data.profile

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class ProfileAttributeState {
    @SerializedName("enabled") STATE_ENABLED,
    @SerializedName("disabled") STATE_DISABLED,
    @SerializedName("not_supported") STATE_NOT_SUPPORTED
}
