/*
 * Finds the first bookable day by asking DayTypeResolver for the type of each day from tomorrow
 * on. Each day becomes an AvailableDay whose window ends END_OFFSET_MONTHS after its start, and
 * takeUntil cuts the stream once enough workdays are counted.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.DayTypeResolver
import de.quaneza.mobile.data.util.DayTypeResolver.DayType
import de.quaneza.mobile.data.util.logging.addOffset
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Predicate
import java.util.Calendar

class AvailableDaysProvider(private val workingDayUseCase: DayTypeResolver) {

    /**
     * Scans up to [DAYS_TO_SCAN] days after [today] and stops at the day on which more than
     * [START_OFFSET_DAYS] working days have been counted; the last scanned day is returned.
     */
    fun getAvailableDays(today: Calendar): Single<AvailableDay> {
        // This counter is local to each call and decremented inside takeUntil. Starting at 2, it
        // means the third workday ends the scan.
        var schedulingLimit = START_OFFSET_DAYS
        return Observable.range(0, DAYS_TO_SCAN)
            .map { i -> today.addOffset(days = i + 1) }
            .flatMapSingle { incrementedDate ->
                val time = incrementedDate.time
                workingDayUseCase.getDayType(time).map {
                    AvailableDay(
                        firstDayType = it,
                        startDate = incrementedDate,
                        endDate = incrementedDate.addOffset(months = END_OFFSET_MONTHS)
                    )
                }
            }
            .takeUntil(Predicate {
                // Example: two non-workdays followed by three workdays take the limit through 2,
                // 2, 1, 0 and -1, so the fifth day is returned. With fewer than three workdays in
                // ten days, the tenth day is returned.
                if (it.firstDayType == DayType.Workday) schedulingLimit--

                schedulingLimit < 0
            })
            .lastOrError()
    }

    class AvailableDay(val firstDayType: DayType, val startDate: Calendar, val endDate: Calendar)

    companion object {
        private const val DAYS_TO_SCAN = 10
        private const val START_OFFSET_DAYS = 2
        private const val END_OFFSET_MONTHS = 2
    }

}
