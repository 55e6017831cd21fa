package de.quaneza.mobile.data.util

import io.reactivex.Single
import java.util.Date

/**
 * Abstract class to check whether a given [Date] matches a specific day type criteria or not.
 */
abstract class DayTypeChecker {

  /**
   * Checks if the provided [date] fulfill the criteria of this day type.
   *
   * @param date the date to check.
   * @return a [Single] that emits true or false depending if [date] fit this day type.
   */
  fun checkDate(date: Date): Single<Boolean> = Single.just(date).map(::isDayType)

  /**
   * Checks if the provided [date] fulfill the criteria of this day type.
   *
   * @param date The [Date] to test.
   * @return true if date fulfills the criteria, false otherwise.
   */
  protected abstract fun isDayType(date: Date): Boolean
}
