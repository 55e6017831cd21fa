package de.quaneza.mobile.main2

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat

/** The snow's season (MainActivity's overlay, the timeline's first snow): December 1st to January 6th, any year. */
class DateRangeCheckerTest {
    private fun inSeason(day: String) = DateRangeChecker(SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day)).isWithinRange().blockingGet()

    @Test
    fun seasonFromDecemberFirstToJanuarySixth() {
        val days = listOf("2026-11-30 23:59", "2026-12-01 00:00", "2026-12-31 12:00", "2027-01-06 23:59", "2027-01-07 00:00", "2027-07-15 12:00", "2031-12-24 08:00")
        assertEquals(listOf(false, true, true, true, false, false, true), days.map(::inSeason))
    }
}
