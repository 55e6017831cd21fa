package de.quaneza.mobile.dates

import java.util.Calendar
import java.util.Date

/**
 * Formats dates, implemented for example by the [RelativeDateFormatter].
 */
interface DateFormatter {

    /**
     * Formats a [Date] limited to the rules defined when instantiated.
     */
    fun format(date: Date, currCal: Calendar = Calendar.getInstance()): String
}
