/*
 * Gson-mapped claim item: a type string plus optional annotation strings.
 */
package de.quaneza.mobile.data.documents.claim

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ClaimItem(
    val type: String,
    val annotations: List<String>?,
) : Serializable
