package de.quaneza.mobile.data.timeline

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import de.quaneza.mobile.cache.ExpiringCacheMap
import de.quaneza.mobile.cache.fetchSingleWithCacheKey
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.notifications.PushDataSource
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

/**
 * The timeline events of the selected profile, through TimelineService. The event list is cached
 * per profile id; marking an event read and a timeline push clear the cache, so the next load
 * fetches the changed list.
 */
class TimelineInteractor(
    factory: AuthGatewayFactory,
    private val profiles: ProfileRepository,
    pushSource: PushDataSource?,
    private val schedulers: Schedulers
) {
    private val service = factory.create(TimelineService::class.java)
    private val eventsCache = ExpiringCacheMap<List<TimelineEvent>>()

    /**
     * Emits after a timeline push dropped the cached events, so screens know to load again.
     */
    private val changes = PublishSubject.create<Unit>()

    init {
        pushSource?.observePushData()
            ?.filter { it.pushType == PushDataSource.PushType.TIMELINE_EVENT }
            ?.subscribe({ clearCache(); changes.onNext(Unit) }, DebugLog::logException)
    }

    private fun profileId(): Single<String> = profiles.getPrimaryProfileId().take(1).singleOrError()

    fun getEvents(refresh: Boolean): Single<List<TimelineEvent>> =
        profileId().flatMap { id -> eventsCache.fetchSingleWithCacheKey(id, { service.getTimelineEvents(id) }, refresh) }
            .compose(schedulers.applySingle())

    /**
     * The event from the cached list while it is fresh (unless [refresh]), otherwise from the server.
     */
    fun getEvent(refresh: Boolean, eventId: String): Observable<TimelineEvent> =
        profileId().flatMapObservable { id ->
            val cached = if (refresh) Observable.empty() else (eventsCache[id]?.createCachedObservable() ?: Observable.empty())
                .flatMapIterable { it }.filter { it.id == eventId }
            Observable.concat(cached, service.getTimelineEvent(id, eventId)).take(1)
        }.compose(schedulers.singleScheduler())

    fun markAsRead(eventId: String): Completable =
        profileId().flatMapCompletable { id ->
            service.markTimelineEventRead(id, eventId).doOnComplete { eventsCache[id]?.clear() }
        }.compose(schedulers.completableScheduler())

    fun clearCache() = eventsCache.clearValues()

    fun observeChanges(): Observable<Unit> = changes

    /**
     * The number of unread events of the selected profile, always from the server.
     */
    fun getUnreadCount(): Single<Int> =
        profileId().flatMap { id -> service.getUnreadTimelineEventCount(id) }
            .map { it.unreadCount }
            .compose(schedulers.applySingle())

    /**
     * The answer of TimelineService.getUnreadTimelineEventCount.
     */
    @Keep
    class UnreadTimelineEventData(@SerializedName("unread_timeline_events_count") val unreadCount: Int = 0)
}
