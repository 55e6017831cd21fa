/*
 * Titled group of regulated fee entries, fetched per checkup by the repository.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class HealthCheckupRegulatedFee(

    val title: String?,

    val fees: List<HealthCheckupRegulatedFeeInfo>

) : Serializable
