/*
 * Holds an icon URL and two color strings, read by Gson from snake_case keys; Serializable.
 */
package de.quaneza.mobile.data.profile

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
class ProfileTariffIcon(
    val url: String,
    @SerializedName("primary_color") val primaryColor: String,
    @SerializedName("secondary_color") val secondaryColor: String
) : Serializable
