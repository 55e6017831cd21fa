/*
 * Wraps the one required "location" string from a JSON object.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocationResponse(
    @Json(name = "location") val location: String
)
