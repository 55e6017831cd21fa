/*
 * Time-slot ranges with no date attached, as a Serializable SealedAppointmentBase.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

class UndatedSlots(
        val timeSlots: List<TimeSlotRange>
) : SealedAppointmentBase(), Serializable
