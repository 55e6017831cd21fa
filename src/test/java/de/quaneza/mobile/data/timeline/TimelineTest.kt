package de.quaneza.mobile.data.timeline

import android.app.Application
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.notifications.PushDataSource
import de.quaneza.mobile.data.notifications.PushDataSource.PushData
import de.quaneza.mobile.data.notifications.PushDataSource.PushType
import de.quaneza.mobile.data.profile.SignedInApp
import de.quaneza.mobile.search.SynonymExpander
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimelineTest {
    companion object {
        @ClassRule @JvmField val backend = BackendRule()
    }

    private val app = SignedInApp(backend, RuntimeEnvironment.getApplication())

    @After fun close() = app.close()

    @Test
    fun eventsLoadSearchOpenAndAreMarkedReadWhileTheListIsCached() {
        // as ServiceLocator2.provideTimelineInteractor builds it
        val pushes = PublishSubject.create<PushData>()
        // The push source is the subject, so the test decides when a push reaches the interactor.
        val timeline = TimelineInteractor(app.factory(), app.profiles, object : PushDataSource { override fun observePushData() = pushes }, app.schedulers)

        val events = timeline.getEvents(false).blockingGet()
        assertEquals(listOf("Visit at Dr. Weber", "Your contract starts", "Welcome"), events.map { it.title })
        val visit = events[0]
        // Pairs let one assertion check two values; the address is two lines joined by a line
        // break.
        assertEquals(52.5306 to "Invalidenstraße 3\n10115 Berlin", visit.location!!.latitude to visit.address)
        assertEquals("praxis@example.org" to false, visit.contact!!.email to visit.isEmpty())

        // the search finds an entry by its hidden fields too
        val search = TimelineSearch(TimelineLoader(Function { Single.just<List<TimelineEntry>>(it) }, timeline), SynonymExpander(), AddressFormatter())
        // single() fails on zero or several results, so the query must match exactly one event.
        val found = search.search("invalidenstr").blockingGet().matches.single()
        assertTrue(found.event.id == visit.id && found.matches.single().matchesHiddenFields)

        // the event screen: loaded from the cached list, its map position shown, then marked read
        val screen = EventViewModel(visit.id, TimelineEventUseCase(timeline), MarkEventReadUseCase(timeline), app.schedulers)
        // Subscribing before loadEvent lets test() record the transitions emitted later.
        val transitions = screen.getTransitions().test()
        screen.loadEvent(false)
        assertEquals(visit, screen.getState().filter { it.state == EventViewModel.State.SUCCESS }.blockingFirst().event)
        screen.showLocation()
        assertEquals(13.383, (transitions.values().single() as EventViewModel.LocationTransition).location.longitude, 0.0)
        screen.markAsRead()
        // Reading the list again shows the read flag on the first event.
        assertEquals(true, timeline.getEvents(false).blockingGet()[0].read)

        // a new event from elsewhere shows once a timeline push arrives (the cache is kept until then)
        val booking = """{"profile_id":"p-anna","doctor":{"type_identifier":"dermatologist"},"appointment":{},"appointment_reason_notes":"Mole"}"""
        assertEquals(204, backend.http("POST", "appointments/appointment", app.factory().authInteractor.accessToken, booking).first)
        // Still 3 events: getEvents(false) answers from the list it already holds, not from the
        // backend.
        assertEquals(3, timeline.getEvents(false).blockingGet().size)
        pushes.onNext(PushData(PushType.TIMELINE_EVENT))
        // After the push the list is loaded anew, and the new booking comes first.
        assertEquals("Appointment request: Dermatologist", timeline.getEvents(false).blockingGet()[0].title)
    }
}
