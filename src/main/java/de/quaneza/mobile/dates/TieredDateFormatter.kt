/*
 * Formats a date in one of three tiers, judged against currCal: the current day uses
 * relativeDayWithTime, the previous day uses relativeDay, and anything else is shown as day, short
 * month and full year. All three formatters are built when the object is constructed and share one
 * set of texts and language settings, which default to ones derived from the context.
 */
package de.quaneza.mobile.dates

import android.content.Context
import de.quaneza.mobile.data.util.logging.isSameDay
import de.quaneza.mobile.data.util.logging.isYesterday
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.pin2.LanguageSettings
import java.util.Calendar
import java.util.Date

/**
 * TieredDateFormatter is a [DateFormatter] implementation
 * which renders a string depending on the relation between the date and
 * the current date: today, yesterday or older.
 */
class TieredDateFormatter @JvmOverloads constructor(
    context: Context,
    textsProv: DayTexts = TodayYesterdayTexts(context),
    localeManager: LanguageSettings = ServiceLocator2.provideLanguageSettings(context)
) : DateFormatter {

  /**
   * The context is read only by these initializers and is not kept as a field.
   */
  private val todayFormatter = RelativeDateFormatter.relativeDayWithTime(
      context,
      textsProv,
      localeManager,
      false
  )

  private val yesterdayFormatter = RelativeDateFormatter.relativeDay(
      textsProv,
      localeManager,
      true
  )

  private val olderFormatter = RelativeDateFormatter.dayShortMonthFullYear(localeManager)

  override fun format(
      date: Date,
      currCal: Calendar
  ): String {
    // The branches are tried in order, so a date that matches neither of the first two checks
    // falls through to olderFormatter.
    return when {
      date.isSameDay(currCal) -> todayFormatter.format(date, currCal)
      date.isYesterday(currCal) -> yesterdayFormatter.format(date, currCal)
      else -> olderFormatter.format(date, currCal)
    }
  }
}
