/*
 * Supplies a time pattern fixed at construction, such as the locale's best pattern for Hm or hm,
 * whenever visibility is not HIDE, spaced by single blanks.
 */
package de.quaneza.mobile.dates

import de.quaneza.mobile.dates.DateRule.Visibility
import java.util.Calendar
import java.util.Date

/**
 * [DateRule] for the time of the day.
 */
internal class TimeRule(visibility: Visibility, private val timePattern: String) : DateRule(visibility) {
    override fun suffix() = " "
    override fun prefix() = " "

    override fun format(date: Date, currCal: Calendar, localizedPattern: LocalizedPatterns) = when {
        !matches(date, currCal) -> ""
        else -> timePattern
    }
}
