/*
 * String constants for the two doctor type identifiers, psychiatrist and other.
 */
package de.quaneza.mobile.data.appointment

object DoctorTypes {
    const val PSYCHIATRIST = "psychiatrist"
    const val OTHER = "other"
}
