/*
 * Creates a new checkup use case on every call, so each caller gets its own instance and nothing
 * is cached. Three of the four wrap the locator's health checkups repository, while
 * DisclaimerChecker is built with no dependencies.
 */
package de.quaneza.mobile.di

import de.quaneza.mobile.data.healthcheckups.AddPerformedCheckup
import de.quaneza.mobile.data.healthcheckups.DeletePerformedCheckup
import de.quaneza.mobile.data.healthcheckups.DisclaimerChecker
import de.quaneza.mobile.data.healthcheckups.GetCheckupUseCase
import de.quaneza.mobile.pin2.ServiceLocator as InteractorLocator

/** Provides interactors for the checkup feature. */
class CheckupInteractorFactory(private val interactorLocator: InteractorLocator) {

  /**
   * The checkupId is fixed at construction, so each checkup needs its own interactor.
   */
  fun createCheckupDetailInteractor(checkupId: String): AddPerformedCheckup {
    return AddPerformedCheckup(
          checkupId = checkupId,
          checkupsInteractor = interactorLocator.getHealthCheckupsInteractor())
  }

  fun createCheckupCreateInteractor(): DisclaimerChecker {
    return DisclaimerChecker()
  }

  fun createCheckupListInteractor(): DeletePerformedCheckup {
    return DeletePerformedCheckup(interactorLocator.getHealthCheckupsInteractor())
  }

  fun createCheckupSummaryInteractor(): GetCheckupUseCase {
    return GetCheckupUseCase(interactorLocator.getHealthCheckupsInteractor())
  }
}
