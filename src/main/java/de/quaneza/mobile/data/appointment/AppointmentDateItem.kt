/*
 * One chosen date together with its preferred time-of-day slots, Gson-named and Java-serializable.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
class AppointmentDateItem(val date: String, @SerializedName("preferred_time_of_day") val timeSlots: List<TimeSlot>) : Serializable
