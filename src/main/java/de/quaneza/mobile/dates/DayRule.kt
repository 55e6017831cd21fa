/*
 * Supplies the day-of-month pattern whenever its visibility is not HIDE, and puts a single space
 * on either side when it is joined with other parts.
 */
package de.quaneza.mobile.dates

import de.quaneza.mobile.dates.DateRule.Visibility
import java.util.Calendar
import java.util.Date

/**
 * [DateRule] for the day of the month.
 */
internal class DayRule(visibility: Visibility) : DateRule(visibility) {
    override fun suffix() = " "
    override fun prefix() = " "

    override fun format(date: Date, currCal: Calendar, localizedPattern: LocalizedPatterns) = when {
        !matches(date, currCal) -> ""
        else -> localizedPattern.dayPattern()
    }
}
