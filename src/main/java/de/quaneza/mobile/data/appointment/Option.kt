package de.quaneza.mobile.data.appointment

import java.io.Serializable

/**
 * Option to select from and identified via [identifier]. Each option should have a corresponding
 * user-friendly [label].
 */
interface Option : Serializable {

    /**
     * Option is Serializable, so implementations must keep every field serializable.
     */
    val identifier: String

    val label: String
}
