/*
 * Named group of BenefitItem entries, whose list elements are Serializable too.
 */
package de.quaneza.mobile.data.tariff

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class BenefitCategory(

    val name: String,

    val data: List<BenefitItem>
) : Serializable
