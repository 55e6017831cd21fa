/*
 * Holds the constant string identifiers for the supported appointment kinds.
 */
package de.quaneza.mobile.data.appointment

object AppointmentTypes {
    const val ASAP = "asap"
    const val COMMON = "common"
    const val FREE_TEXT = "free_text"
}
