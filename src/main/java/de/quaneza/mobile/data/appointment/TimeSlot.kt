/*
 * Defines the day's time slots as pairs of hours running from first to second, with Gson's
 * SerializedName giving each slot its JSON name.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each end hour is also the next slot's start hour, for example MORNING.second and NOON.first are
 * both 10. mergeConsecutive uses that equality to detect neighbouring slots.
 */
private const val START_HOUR = 7
private const val MORNING_END_HOUR = 10
private const val NOON_END_HOUR = 12
private const val AFTERNOON_END_HOUR = 16
private const val END_HOUR = 19

@Keep
enum class TimeSlot(val first: Int, val second: Int) : Serializable {
    @SerializedName(value = "morning") MORNING(START_HOUR, MORNING_END_HOUR),
    @SerializedName(value = "noon") NOON(MORNING_END_HOUR, NOON_END_HOUR),
    @SerializedName(value = "afternoon") AFTERNOON(NOON_END_HOUR, AFTERNOON_END_HOUR),
    @SerializedName(value = "evening") EVENING(AFTERNOON_END_HOUR, END_HOUR),
    /**
     * ALL_DAY spans 7 to 19 and has the highest ordinal, so sorting puts it last and ordinal loops
     * reach it last.
     */
    @SerializedName(value = "all-day") ALL_DAY(START_HOUR, END_HOUR);

}
