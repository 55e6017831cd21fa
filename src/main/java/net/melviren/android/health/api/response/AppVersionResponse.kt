/*
 * Holds the single "android" string read from one JSON object.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppVersionResponse(
    @Json(name = "android") val android: String
)
