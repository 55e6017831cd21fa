package de.quaneza.mobile.dates

import de.quaneza.mobile.data.util.logging.isSameDay
import de.quaneza.mobile.data.util.logging.isWithinMonthOf
import de.quaneza.mobile.data.util.logging.isYesterday
import java.util.Calendar
import java.util.Date

/**
 * This DateRule renders today as today and yesterday as yesterday;
 * otherwise it renders the weekday.
 *
 * Important: If you want to query the rendered day externally you must
 * call [DateRule.format] before. Otherwise the requested state
 * is undefined.
 */
internal class ContextualDateFormat(
    visibility: Visibility,
    private val textProvider: DayTexts?,
    private val allowRelative: Boolean
) : DateRule(visibility) {
  /**
   * Written only by format. A rule that does not match leaves the previous value in place.
   */
  var lastText: String = ""

  override fun format(
      date: Date,
      currCal: Calendar,
      localizedPattern: LocalizedPatterns
  ): String {
    // Today, and yesterday when allowRelative is set, go into lastText and emit no pattern; any
    // other matched date renders the weekday pattern.
    if (matches(date, currCal)) {
      if (date.isSameDay(currCal)) {
        lastText = textProvider?.today ?: ""
        return ""
      } else if (allowRelative && date.isYesterday(currCal)) {
        lastText = textProvider?.yesterday ?: ""
        return ""
      }
      lastText = ""
      return localizedPattern.weekdayPattern()
    }
    return ""
  }

  public override fun matches(
      date: Date,
      currCal: Calendar
  ): Boolean {
    super.matches(date, currCal)
    val myCal = Calendar.getInstance()
    myCal.time = date

    // With HIDE this rule always matches. Otherwise dates more than a month away from currCal are
    // rejected, except yesterday when allowRelative is set.
    if (visibility != Visibility.HIDE) {
      val isOutOfScope = !allowRelative || !date.isYesterday(currCal)
      if (!date.isWithinMonthOf(currCal) && isOutOfScope) {
        return false
      }
    }
    return true
  }

  override fun prefix(): String {
    return ""
  }

  override fun suffix(): String {
    return ", "
  }

}
