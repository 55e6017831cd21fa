/*
 * Serializable pair of start and end time slots forming one range.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

class TimeSlotRange(
    val start: TimeSlot,
    val end: TimeSlot
) : Serializable
