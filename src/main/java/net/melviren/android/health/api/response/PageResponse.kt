/*
 * Carries a page number and a map of string keys to string values, both required.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PageResponse(
    @Json(name = "pageNumber") val pageNumber: Int,
    @Json(name = "images") val images: Map<String, String>
)
