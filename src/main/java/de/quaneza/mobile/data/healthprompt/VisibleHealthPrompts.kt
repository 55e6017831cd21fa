/*
 * Filters the fetched prompts down to those that have an id not marked as dismissed, and puts the
 * remaining prompts in a new HealthPromptList in their original order.
 */
package de.quaneza.mobile.data.healthprompt

import io.reactivex.Single

class VisibleHealthPrompts(
  private val interactor: HealthPromptInteractor
) {

  /**
   * Fetch a flattened list of visible health prompts
   */
  fun loadPrompts(refresh: Boolean): Single<HealthPromptList> =
    interactor.fetchPrompts(refresh).toObservable()
      .flatMapIterable { it }
      .filter { it.id != null && !interactor.isDismissed(it.id) }
      .toList()
      .map { promptsList ->
        HealthPromptList().apply {
          addAll(promptsList)
        }
      }
}
