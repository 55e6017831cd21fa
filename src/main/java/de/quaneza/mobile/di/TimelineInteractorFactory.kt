/*
 * Builds timeline use cases from the locator. Two of them are created fresh on each call on top of
 * the timeline interactor. The to-do count use case is built once from the profile, to-do and
 * notification sources and kept until clearCache, after which the next get rebuilds it.
 */
package de.quaneza.mobile.di

import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.timeline.TimelineRefreshNotifier
import de.quaneza.mobile.data.timeline.TodosCountUseCase
import de.quaneza.mobile.data.timeline.UnreadTimelineCountUseCase
import de.quaneza.mobile.data.todos.ExpatAvailabilityUseCase
import de.quaneza.mobile.pin2.ServiceLocator as InteractorLocator

class TimelineInteractorFactory(private val interactorLocator: InteractorLocator) {
  private var cachedTimelineInteractor: TodosCountUseCase? = null

  fun clearCache() {
    cachedTimelineInteractor = null
  }

  fun createTimelineEntriesInteractor(): UnreadTimelineCountUseCase {
    return UnreadTimelineCountUseCase(interactorLocator.getTimelineInteractor())
  }

  fun createTimelineFilterInteractor(): TimelineRefreshNotifier {
    return TimelineRefreshNotifier(interactorLocator.getTimelineInteractor())
  }

  /**
   * The profile interactor is requested twice: once directly and once wrapped in
   * InteractorProfileSource inside ExpatAvailabilityUseCase. Both see whatever the locator returns
   * at build time.
   */
  fun getOrCreateTimelineInteractor(): TodosCountUseCase {
    if (cachedTimelineInteractor == null) {
      cachedTimelineInteractor = TodosCountUseCase(
            profileManager = interactorLocator.getProfileInteractor(),
            scheduler = interactorLocator.getTodoInteractor(),
            expatAvailability = ExpatAvailabilityUseCase(
                profileUseCase = InteractorProfileSource(interactorLocator.getProfileInteractor())),
            pushSource = interactorLocator.getNotificationsRepository())
    }
    return cachedTimelineInteractor!!
  }
}
