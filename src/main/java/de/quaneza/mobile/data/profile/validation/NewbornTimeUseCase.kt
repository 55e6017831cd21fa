package de.quaneza.mobile.data.profile.validation

import io.reactivex.Single
import java.util.Calendar
import java.util.Date

/**
 * Check whether or not a customer is a newborn based on given date input.
 */
class NewbornTimeUseCase {

  fun isNewborn(date: Date): Single<Boolean> =
    Single.just(date)
      .map { isAfterCutoff(it) }

  private fun isAfterCutoff(date: Date): Boolean {
    val calendar = Calendar.getInstance()
    // 56 days is 4,838,400,000 ms back from now.
    calendar.timeInMillis = calendar.timeInMillis - 1000L*60*60*24*56   // 56 days
    // Strictly after, so a date exactly at the cutoff counts as not newborn.
    return date.after(calendar.time)
  }
}
