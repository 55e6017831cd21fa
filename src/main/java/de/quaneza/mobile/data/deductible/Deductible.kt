package de.quaneza.mobile.data.deductible

import androidx.annotation.Keep

/**
 * Deductible amounts parsed from the deductibles endpoint, where year may be absent.
 */
@Keep
data class Deductible(
    val total: Int,
    val remaining: Int,
    val year: Int?
)
