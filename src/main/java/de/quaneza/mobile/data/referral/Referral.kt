/*
 * Response body whose JSON key referral_url is read into url.
 */
package de.quaneza.mobile.data.referral

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
internal class Referral(

    @SerializedName("referral_url")
    val url: String
)
