/*
 * Wraps the interactor's synchronous dismissal in a Completable, so the flag is written on each
 * subscription.
 */
package de.quaneza.mobile.data.healthprompt

import io.reactivex.Completable

class HealthPromptDismisser(
  private val interactor: HealthPromptInteractor
) {

  /**
   * Mark health prompt [healthPromptId] as dismissed
   */
  fun dismiss(healthPromptId: String): Completable {
    return Completable.create {
      interactor.dismiss(healthPromptId)
      it.onComplete()
    }
  }

}
