/*
 * Retrofit declarations of the timeline endpoints for one profile: list its events, fetch one
 * event, read the unread count, and mark an event read. Each path takes profileId, and eventId
 * where present, from the method arguments. Lists and counts come back as Single, one event as
 * Observable, and the read mark as a Completable with no body.
 */
package de.quaneza.mobile.data.timeline;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface TimelineService {
    @GET("/api/user/customer/profiles/{profileId}/timeline-events")
    Single<List<TimelineEvent>> getTimelineEvents(@Path("profileId") String profileId);

    @GET("/api/user/customer/profiles/{profileId}/timeline-events/{eventId}")
    Observable<TimelineEvent> getTimelineEvent(@Path("profileId") String profileId, @Path("eventId") String eventId);

    @GET("/api/user/customer/profiles/{profileId}/timeline-events/unread-count")
    Single<TimelineInteractor.UnreadTimelineEventData> getUnreadTimelineEventCount(@Path("profileId") String profileId);

    @PUT("/api/user/customer/profiles/{profileId}/timeline-events/{eventId}/read")
    Completable markTimelineEventRead(@Path("profileId") String profileId, @Path("eventId") String eventId);
}
