package de.quaneza.mobile.dates

import java.util.Calendar
import java.util.Date

/**
 * This DateRule renders the year if it is not the current year
 * or [DateRule.Visibility.SHOW_ALWAYS] is chosen as
 * visibility for this rule.
 */
internal class YearAwareDateFormat(
    visibility: Visibility
) : DateRule(visibility) {

  override fun format(
      date: Date,
      currCal: Calendar,
      localizedPattern: LocalizedPatterns
  ): String {
    return when {
      matches(date, currCal) -> localizedPattern.yearPattern()
      else -> ""
    }
  }

  override fun matches(
      date: Date,
      currCal: Calendar
  ): Boolean {
    super.matches(date, currCal)
    // HIDE never matches here, whatever the year.
    if (visibility == Visibility.HIDE) {
      return false
    }

    val dateCal = Calendar.getInstance()
    dateCal.time = date

    // A date from a different year than currCal matches; a date in the same year matches only with
    // SHOW_ALWAYS.
    return dateCal[Calendar.YEAR] != currCal[Calendar.YEAR] || visibility == Visibility.SHOW_ALWAYS
  }

  override fun prefix(): String {
    // The year pattern follows a leading space and has no trailing separator.
    return " "
  }

  override fun suffix(): String {
    return ""
  }

}
