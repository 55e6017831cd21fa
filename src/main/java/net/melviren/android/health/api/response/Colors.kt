/*
 * Holds a background and a text string, both required keys of one JSON object.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Colors(
    @Json(name = "background") val background: String,
    @Json(name = "text") val text: String
)
