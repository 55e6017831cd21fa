package de.quaneza.mobile.data.appointment

import java.io.Serializable

/**
 * Used to represent a doctor specialty.
 */
interface Specialty2 : Serializable {
    /**
     * SpecialtyState stores these and is Serializable, so implementations must be serializable
     * too.
     */
    val identifier: String
    val label: String
    val isSpecialist: Boolean
}
