package de.quaneza.mobile.main2

import io.reactivex.Observable
import io.reactivex.Single
import java.util.Calendar
import java.util.Date

/**
 * Tells whether [date] falls in the winter season, from December 1st to January 6th (both
 * included), whatever the year.
 */
class DateRangeChecker(private val date: Date) {

    fun isWithinRange(): Single<Boolean> = Single.fromCallable { isInSeason() }

    fun observeInRange(): Observable<Boolean> = isWithinRange().toObservable()

    private fun isInSeason(): Boolean {
        val calendar = Calendar.getInstance().apply { time = date }
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return when (calendar.get(Calendar.MONTH)) {
            Calendar.DECEMBER -> day >= FIRST_DAY
            Calendar.JANUARY -> day <= LAST_DAY
            else -> false
        }
    }

    private companion object {
        const val FIRST_DAY = 1
        const val LAST_DAY = 6
    }
}
