package de.quaneza.mobile.data.timeline

import androidx.annotation.Keep
import java.io.Serializable

/**
 * A treatment listed on a timeline event, beside its medications and diagnoses.
 */
@Keep
data class Treatment(
    val title: String? = null,
    val description: String? = null
) : Serializable
