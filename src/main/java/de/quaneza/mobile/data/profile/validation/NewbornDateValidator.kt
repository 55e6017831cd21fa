/*
 * Turns a form date and an optional newborn date into a suggested date. Without a newborn date,
 * NewbornTimeUseCase decides whether to keep the date or suggest the first of next month. With
 * one, the later of the two dates wins. When both are null the Single fails.
 */
package de.quaneza.mobile.data.profile.validation

import io.reactivex.Single
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Date

/**
 * Validates form date input.
 */
class NewbornDateValidator(
  private val newbornTimeUseCase: NewbornTimeUseCase
) {

  fun validateDate(date: Date?, newborn: Date?): Single<ValidationResult> =
    if (date == null && newborn == null) {
      Single.error(IllegalArgumentException())
    } else if (newborn == null) {
      // date is non-null here because the first branch handles both being null.
      newbornTimeUseCase.isNewborn(date!!)
        .map { resolveSuggestedDate(date, it) }
    } else {
      Single.just(newborn)
        .map { clampToNotEarlier(date, it) }
    }

  private fun clampToNotEarlier(
    date: Date?,
    newborn: Date
  ) = Calendar.getInstance().apply {
    // With a null date the calendar keeps the current time, so the newborn date is compared
    // against now.
    date?.let { time = it }
  }.let { calendar ->
    if (newborn.after(calendar.time)) ValidationResult(newborn)
    else ValidationResult(calendar.time)
  }

  private fun resolveSuggestedDate(
    date: Date,
    isNewborn: Boolean
  ): ValidationResult {
    // Not a newborn: suggest the first day of the next month
    val date = if (!isNewborn) {
      val calendar = Calendar.getInstance()
      // Called on 31 January, this gives 28 or 29 February, then 1 February; the time of day stays
      // that of now.
      calendar.add(MONTH, 1)
      calendar.set(DAY_OF_MONTH, 1)
      calendar.time
    } else date
    return ValidationResult(date)
  }

  data class ValidationResult(
    val suggestedDate: Date
  )
}
