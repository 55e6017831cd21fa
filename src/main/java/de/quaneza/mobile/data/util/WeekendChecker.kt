/*
 * Treats Saturday and Sunday as the weekend, with the day of week taken in the device's default
 * time zone; every other day returns false.
 */
package de.quaneza.mobile.data.util

import androidx.annotation.VisibleForTesting
import java.util.Calendar
import java.util.Date

/**
 * Checks weekend dates.
 */
@VisibleForTesting
internal class WeekendChecker : DayTypeChecker() {

  override fun isDayType(date: Date): Boolean {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = date.time
    val isSaturday = calendar[Calendar.DAY_OF_WEEK] == Calendar.SATURDAY
    val isSunday = calendar[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY
    return isSaturday || isSunday
  }
}
