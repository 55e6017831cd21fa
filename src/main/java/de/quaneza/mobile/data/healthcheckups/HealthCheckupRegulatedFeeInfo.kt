/*
 * One regulated fee entry, pairing its cypher with a description.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class HealthCheckupRegulatedFeeInfo(

    val cypher: String,

    val description: String

) : Serializable
