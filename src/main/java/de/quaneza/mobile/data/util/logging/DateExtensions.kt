/*
 * Date and Calendar helpers for offsetting, building, comparing and formatting days. Most of them
 * work on a fresh Calendar or a clone, which leaves their arguments unchanged. Comparisons usually
 * clear the time of day first, so only the date counts.
 */
package de.quaneza.mobile.data.util.logging

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val BASE_YEAR = 1900

/**
 * Works on a clone. Days are added, then months, then years, and Calendar clamps the day: Jan 30
 * with days=1 and months=1 gives Jan 31, then Feb 28 in a non-leap year.
 */
fun Calendar.addOffset(days: Int = 0, months: Int = 0, years: Int = 0): Calendar {
    (clone() as Calendar).run {
        add(Calendar.DAY_OF_MONTH, days)
        add(Calendar.MONTH, months)
        add(Calendar.YEAR, years)
        clearTime()
        return this
    }
}

fun Date.formatDate(): String = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(this)

/**
 * Month is zero-based. Day 1 is set first so that a current day like the 31st cannot roll a short
 * month over before getActualMaximum reads it.
 */
fun lastDayOfMonth(month: Int, year: Int): Date =
        Calendar.getInstance().run {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MONTH, month)
            set(Calendar.YEAR, year)
            set(Calendar.DAY_OF_MONTH, this.getActualMaximum(Calendar.DAY_OF_MONTH))
            return this.time
        }

/**
 * Date.year counts from 1900, so 124 gives 2024.
 */
fun Date.getFullYear() = (this.year + BASE_YEAR)

fun getCalendarYear(date: Date): Int {
    return Calendar.getInstance().run {
        this.time = date
        get(Calendar.YEAR)
    }
}

fun Calendar.clearTime() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Only the receiver's time is cleared. The bounds are compared as given, inclusive at both ends.
 */
fun Date.isBetween(lowerBound: Calendar, upperBound: Calendar): Boolean {
    Calendar.getInstance().run {
        time = this@isBetween
        clearTime()
        return (this >= lowerBound && this <= upperBound)
    }
}

fun Date?.isInFuture(): Boolean {
    return this?.time?.let { it > System.currentTimeMillis() } ?: false
}

/**
 * Checks whether the date, with its time cleared, lies between [other] and one month after it.
 */
fun Date.isWithinMonthOf(other: Calendar): Boolean {
    var monthStart = other
    monthStart = monthStart.clone() as Calendar
    monthStart.clearTime()
    var toDate: Calendar
    this.let {
        toDate = Calendar.getInstance()
        toDate.time = it
    }
    toDate.clearTime()
    var monthEnd = monthStart.clone() as Calendar
    monthEnd.add(Calendar.MONTH, 1)

    // Both ends are inclusive. monthEnd is the same day one month later, so Jan 31 gives Feb 28 or
    // 29.
    return toDate >= monthStart && toDate <= monthEnd
}

fun Date.isSameDay(today: Calendar = Calendar.getInstance()): Boolean {
    return Calendar.getInstance().apply {
        this.time = this@isSameDay
    }.let {
        today.get(Calendar.YEAR) == it.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == it.get(Calendar.DAY_OF_YEAR)
    }
}

fun Date.isYesterday(today: Calendar = Calendar.getInstance()): Boolean {
    val tempCalendar: Calendar = today.clone() as Calendar
    tempCalendar.add(Calendar.DAY_OF_YEAR, -1)
    return Calendar.getInstance().apply {
        this.time = this@isYesterday
    }.let {
        tempCalendar.get(Calendar.YEAR) == it.get(Calendar.YEAR) && tempCalendar.get(Calendar.DAY_OF_YEAR) == it.get(Calendar.DAY_OF_YEAR)
    }
}

fun isSameMonth(date: Date, otherDate: Date): Boolean = date.year == otherDate.year && date.month == otherDate.month

/**
 * The receiver calendar is ignored, and month is zero-based.
 */
fun Calendar.createDate(year: Int, month: Int, day: Int): Date = Calendar.getInstance().run {
    set(year, month, day)
    clearTime()
    return this.time
}

/**
 * Month is shifted to one-based and nothing is zero-padded, so the result looks like 2024-3-5.
 */
fun Date.formatYmd() = Calendar.getInstance().run {
    time = this@formatYmd
    "${get(Calendar.YEAR)}-${get(Calendar.MONTH) + 1}-${get(Calendar.DAY_OF_MONTH)}"
}
