/*
 * Serializable appointment reason with an id and optional free text.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class AppointmentReason(
    val id: String,
    val freetext: String? = null
) : Serializable
