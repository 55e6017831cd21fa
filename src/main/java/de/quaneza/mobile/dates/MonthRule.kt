/*
 * Supplies the month pattern when its visibility is not HIDE: the short month for
 * SHOW_ABBREVIATED, otherwise the long one, spaced from neighbouring parts.
 */
package de.quaneza.mobile.dates

import de.quaneza.mobile.dates.DateRule.Visibility
import java.util.Calendar
import java.util.Date

/**
 * [DateRule] for the month of a year.
 */
internal class MonthRule(visibility: Visibility) : DateRule(visibility) {
    override fun suffix() = " "
    override fun prefix() = " "

    override fun format(date: Date, currCal: Calendar, localizedPattern: LocalizedPatterns) = when {
        // HIDE yields an empty pattern; calling matches also sets matched again.
        !matches(date, currCal) -> ""
        visibility == Visibility.SHOW_ABBREVIATED -> localizedPattern.shortMonthPattern()
        else -> localizedPattern.longMonthPattern()
    }
}
