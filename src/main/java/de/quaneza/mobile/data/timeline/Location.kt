package de.quaneza.mobile.data.timeline

import androidx.annotation.Keep
import java.io.Serializable

/**
 * The map position of a timeline event (its "map" object).
 */
@Keep
data class Location(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
) : Serializable
