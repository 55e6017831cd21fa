/*
 * Gson request model for feedback that maps each property to its JSON key, with platform
 * defaulting to android and stars to null.
 */
package de.quaneza.mobile.data.feedback

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
internal class FeedbackBody(
    @SerializedName("app_version")
    val appVersion: String?,
    @SerializedName("os_version")
    val osVersion: String?,
    @SerializedName("comment")
    val comment: String?,
    @SerializedName("comment_type")
    val commentType: String,
    @SerializedName("device_model")
    val deviceModel: String?,
    val platform: String = "android",
    @SerializedName("star_value")
    val stars: Int? = null
)
