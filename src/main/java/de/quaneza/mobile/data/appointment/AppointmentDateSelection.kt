/*
 * Serializable contract for an appointment date choice: a type plus untyped dates.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

interface AppointmentDateSelection : Serializable {
    val type: String
    val selectedDates: List<Any?>
}
