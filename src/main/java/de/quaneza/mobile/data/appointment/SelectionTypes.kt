/*
 * Identifier strings for how a doctor is chosen, sent in DoctorSelection.
 */
package de.quaneza.mobile.data.appointment

object SelectionTypes {
    const val SPECIFIC = "specific"
    const val ANY = "any"
    const val LAST = "last"
}
