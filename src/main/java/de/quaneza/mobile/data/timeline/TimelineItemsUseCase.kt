/*
 * Assembles the timeline list from three sources loaded in parallel: health prompts, events, and
 * checkup availability with its count. A failure in prompts or checkups is replaced by an empty
 * result, so the timeline still appears. A failure in events is not caught and fails the whole
 * Single.
 */
package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.data.healthcheckups.AvailabilityWithCountUseCase
import de.quaneza.mobile.data.healthcheckups.AvailabilityWithCountUseCase.AvailabilityWithCount
import de.quaneza.mobile.data.healthcheckups.CheckupAvailabilityUseCase.AvailabilityResult
import de.quaneza.mobile.data.healthprompt.HealthPromptList
import de.quaneza.mobile.data.healthprompt.VisibleHealthPrompts
import io.reactivex.Single
import io.reactivex.functions.Function3

class TimelineItemsUseCase(
    private val healthPromptsUseCase: VisibleHealthPrompts,
    private val eventsUseCase: TimelineLoader,
    private val checkupAvailabilityAndCountUseCase: AvailabilityWithCountUseCase) {

    private fun emptyHealthPrompts(e: Throwable?): Single<HealthPromptList> {
        return Single.just(HealthPromptList())
    }

    /**
     * This fallback says the checkups are unavailable with a count of 0, so no
     * recommended-checkups entry is added to the list.
     */
    private fun emptyCheckups(e: Throwable?): Single<AvailabilityWithCount> {
        return Single.just(AvailabilityWithCount(AvailabilityResult(false, false), 0))
    }

    private fun combineTimelineItems(
        healthPrompts: HealthPromptList,
        events: List<TimelineEntry>,
        checkupsResult: AvailabilityWithCount): List<TimelineItem> {
        // The order is fixed: the prompts list always comes first, then the checkups entry if it
        // is available, then the events in the loader's order. For example, three events with
        // available checkups give five items.
        val list = ArrayList<TimelineItem>()
        list.add(healthPrompts)
        if (checkupsResult.availability.isAvailable) {
            list.add(RecommendedCheckupsEntry(checkupsResult.count))
        }
        list.addAll(events)
        return list
    }

    fun getTimelineItems(refresh: Boolean): Single<List<TimelineItem>> {
        return Single.zip<HealthPromptList, List<TimelineEntry>, AvailabilityWithCount, List<TimelineItem>>(
            healthPromptsUseCase.loadPrompts(refresh)
                .onErrorResumeNext { e -> emptyHealthPrompts(e) },
            eventsUseCase.fetchItems(refresh),
            checkupAvailabilityAndCountUseCase.load()
                .onErrorResumeNext { e -> emptyCheckups(e) },
            Function3 { healthPrompts, events, checkupsResult ->
                combineTimelineItems(healthPrompts, events, checkupsResult)
            })
    }

}
