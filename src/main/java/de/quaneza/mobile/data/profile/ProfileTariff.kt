/*
 * A Serializable tariff description with a Gson-mapped excess_rate integer and an icon that
 * carries its colors.
 */
package de.quaneza.mobile.data.profile

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
class ProfileTariff(
    val id: String,
    val label: String,
    val icon: ProfileTariffIcon,
    @SerializedName("excess_rate") val excessRate: Int
) : Serializable
