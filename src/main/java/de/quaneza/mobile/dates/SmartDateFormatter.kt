/*
 * Formats a date by choosing between two formatters built once in init from the same day texts and
 * language settings. Dates on the current day or the day before go to a relative-day formatter,
 * and all other dates go to one that also renders the date.
 */
package de.quaneza.mobile.dates

import android.content.Context
import de.quaneza.mobile.data.util.logging.isSameDay
import de.quaneza.mobile.data.util.logging.isYesterday
import de.quaneza.mobile.di.ServiceLocator2
import java.util.Calendar
import java.util.Date

internal class SmartDateFormatter(context: Context) : DateFormatter {
  private val recentFormatter: DateFormatter

  private val olderFormatter: DateFormatter

  init {
    val texts = TodayYesterdayTexts(context)
    val languageSettings = ServiceLocator2.provideLanguageSettings(context)
    val factory = RelativeDateFormatter.Factory
    recentFormatter = factory.relativeDay(
        texts,
        languageSettings,
        true
    )
    olderFormatter = factory.relativeDayWithDate(
        texts,
        languageSettings,
        false
    )
  }

  override fun format(
      date: Date,
      currCal: Calendar
  ): String {
    // The choice is made again on every call against currCal, so the same date can move to
    // olderFormatter once currCal passes the following day.
    val processor = when {
      date.isSameDay(currCal) || date.isYesterday(currCal) -> recentFormatter
      else -> olderFormatter
    }

    // currCal chooses the formatter and is passed on to the chosen one.
    return processor.format(date, currCal)
  }
}
