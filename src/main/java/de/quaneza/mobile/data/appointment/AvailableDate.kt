/*
 * A date paired with its time-slot ranges, as a Serializable SealedAppointmentBase.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable
import java.util.Date

class AvailableDate(
        val date: Date,
        val timeSlots: List<TimeSlotRange>
) : SealedAppointmentBase(), Serializable
