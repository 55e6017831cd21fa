/*
 * Classifies a date as a weekend, a national holiday or a workday by asking the two injected
 * checkers in turn, and wraps the answer in a Single. Instances come only from the companion's
 * create, whose defaults build new checkers.
 */
package de.quaneza.mobile.data.util

import io.reactivex.Observable
import io.reactivex.Single
import java.io.Serializable
import java.util.Date

class DayTypeResolver
private constructor(
    private val isWeekendUseCase: WeekendChecker,
    private val isNationalHolidayUseCase: HolidayChecker
) {

    companion object FACTORY {

        internal fun create(
            isWeekendUseCase: WeekendChecker = WeekendChecker(),
            isNationalHolidayUseCase: HolidayChecker = HolidayChecker()
        ): DayTypeResolver {
            return DayTypeResolver(isWeekendUseCase, isNationalHolidayUseCase)
        }
    }

    sealed class DayType : Serializable {
        object Weekend : DayType()
        object NationalHoliday : DayType()
        object Workday : DayType()
    }

    fun getDayType(date: Date): Single<DayType> {
        return Observable.just(date)
            .flatMapSingle {
                // The weekend check runs first and blocks until it answers, so a holiday that
                // falls on a weekend reports Weekend. The holiday checker is asked only when the
                // weekend check returns false.
                if (isWeekendUseCase.checkDate(it).blockingGet()) {
                    Single.just(DayType.Weekend)
                } else {
                    if (isNationalHolidayUseCase.checkDate(date).blockingGet()) {
                        Single.just(DayType.NationalHoliday)
                    } else {
                        Single.just(DayType.Workday)
                    }
                }
            }.singleOrError()
    }
}
