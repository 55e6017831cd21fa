package de.quaneza.mobile.data.timeline;

import java.util.List;

import k.c.b0;
import k.c.c_2;
import k.c.k0;

import r.z.f_2;
import r.z.p_2;
import r.z.s_2;

/**
 * Every path is scoped to one profile. profileId and eventId are inserted into the path
 * placeholders by name, so the strings must match the placeholder names exactly.
 */
interface TimelineService {
    @f_2("/api/user/customer/profiles/{profileId}/timeline-events")
    k0<List<TimelineEvent>> getTimelineEvents(@s_2("profileId") String profileId);

    @f_2("/api/user/customer/profiles/{profileId}/timeline-events/{eventId}")
    b0<TimelineEvent> getTimelineEvent(@s_2("profileId") String profileId, @s_2("eventId") String eventId);

    @f_2("/api/user/customer/profiles/{profileId}/timeline-events/unread-count")
    k0<TimelineInteractor.UnreadTimelineEventData> getUnreadTimelineEventCount(@s_2("profileId") String profileId);

    @p_2("/api/user/customer/profiles/{profileId}/timeline-events/{eventId}/read")
    c_2 markTimelineEventRead(@s_2("profileId") String profileId, @s_2("eventId") String eventId);
}
