/*
 * Reports whether appointments are available for the primary profile: it takes the first emitted
 * profile id, asks the availability use case, and keeps only its isAvailable flag.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.pin2.ServiceLocator

import io.reactivex.Single

class AppointmentAvailabilityChecker(
  private val locator: ServiceLocator,
  private val availabilityUseCase: AppointmentAvailabilityUseCase
) {

  fun observeAvailability(): Single<Boolean> {
    return locator.getProfileInteractor().getPrimaryProfileId()
      .take(1)
      .singleOrError()
      .flatMap { profileId ->
        availabilityUseCase.getAvailability(profileId)
      }.map { it.isAvailable }
  }
}
