/*
 * One benefit row whose three texts, coverage among them, are kept as strings.
 */
package de.quaneza.mobile.data.tariff

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class BenefitItem(

    val title: String,
    val tooltip: String,
    val coverage: String
): Serializable
