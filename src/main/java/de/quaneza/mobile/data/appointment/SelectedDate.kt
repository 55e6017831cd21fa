/*
 * A date with its individual TimeSlot values, as a Serializable class.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable
import java.util.Date

class SelectedDate(
        val date: Date,
        val timeSlots: List<TimeSlot>
) : Serializable
