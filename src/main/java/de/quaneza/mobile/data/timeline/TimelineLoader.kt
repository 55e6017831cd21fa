/*
 * Supplies timeline entries as an ItemSource: it fetches the raw events from the interactor, then
 * passes the whole list to the injected transformer, whose Single supplies the result.
 */
package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.search.ItemSource
import io.reactivex.Single
import io.reactivex.functions.Function

class TimelineLoader(private val transformer: Function<List<TimelineEvent>, Single<List<TimelineEntry>>>,
                     private val timelineInteractor: TimelineInteractor) : ItemSource<TimelineEntry> {
    override fun fetchItems(refresh: Boolean): Single<List<TimelineEntry>> =
        timelineInteractor.getEvents(refresh)
            .flatMap(transformer)
}
