package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep
import com.google.gson.w.c_2
import java.io.Serializable

/**
 * Slot bounds in hours. Each slot ends where the next begins.
 */
private const val START_HOUR = 7
private const val MORNING_END_HOUR = 10
private const val NOON_END_HOUR = 12
private const val AFTERNOON_END_HOUR = 16
private const val END_HOUR = 19

@Keep
enum class TimeSlot(val first: Int, val second: Int) : Serializable {
    @c_2(value = "morning") MORNING(START_HOUR, MORNING_END_HOUR),
    @c_2(value = "noon") NOON(MORNING_END_HOUR, NOON_END_HOUR),
    @c_2(value = "afternoon") AFTERNOON(NOON_END_HOUR, AFTERNOON_END_HOUR),
    @c_2(value = "evening") EVENING(AFTERNOON_END_HOUR, END_HOUR),
    @c_2(value = "all-day") ALL_DAY(START_HOUR, END_HOUR);

}
