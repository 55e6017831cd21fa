/*
 * Date selection of type "asap" that reports its preferred time-of-day slots as the selected
 * dates.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class AppointmentDateAsap(override val type: String = "asap", @SerializedName("preferred_time_of_day") val timeSlots: List<TimeSlot>) : AppointmentDateSelection {

    override val selectedDates: List<TimeSlot>
        get() = timeSlots

}
