/*
 * Checks the appointment data layer and its step view models under Robolectric, mostly against the
 * in-process backend that BackendRule starts for each test. A signed-in app supplies the
 * schedulers, a Retrofit factory for a base path and the profiles. Each test joins the real
 * classes the way the app's wiring does and drives them with blocking calls and RxJava test
 * observers. The file also holds setFeatureFlags, which other tests in this package call to switch
 * remote flags.
 */
package de.quaneza.mobile.data.appointment

import android.app.Application
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.appointment.DateSlotAdapter
import de.quaneza.mobile.appointment.DoctorRepositoryImpl
import de.quaneza.mobile.cache.JsonMapper
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.appointment.AppointmentCalendarViewModel.State
import de.quaneza.mobile.data.appointment.AppointmentConsentViewModel.ConsentEvent
import de.quaneza.mobile.data.appointment.AppointmentConsentViewModel.ConsentState
import de.quaneza.mobile.data.appointment.AppointmentDatePickerViewModel.DatePickerAction
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.Companion.ID_ASAP
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.Companion.ID_DATES_PICKED
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.Companion.ID_FREE_TEXT
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.DateChangePayload
import de.quaneza.mobile.data.appointment.LastDoctorViewModel.Transition
import de.quaneza.mobile.data.appointment.TimeSlot.AFTERNOON
import de.quaneza.mobile.data.appointment.TimeSlot.ALL_DAY
import de.quaneza.mobile.data.appointment.TimeSlot.EVENING
import de.quaneza.mobile.data.appointment.TimeSlot.MORNING
import de.quaneza.mobile.data.appointment.TimeSlot.NOON
import de.quaneza.mobile.data.profile.ConsentChangeUseCase
import de.quaneza.mobile.data.profile.PrimaryProfileSource
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.SignedInApp
import de.quaneza.mobile.data.util.DayTypeResolver
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.PropertyProvider
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.util.Calendar
import java.util.Date

/** The appointment data layer as the app joins it (ServiceLocator2's appointment endpoint), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppointmentTest {
    @get:Rule val backend = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy on purpose: the rule's server port is only set in before(), which runs after field
     * initialisers, so building SignedInApp eagerly would reach the backend before it exists.
     */
    private val app by lazy { SignedInApp(backend, context) }
    /**
     * Lazy for the same reason, since reading it builds app.
     */
    private val schedulers by lazy { app.schedulers }

    /**
     * Clears the RxJava and RxAndroid scheduler hooks after each test so none carries over to the
     * next.
     */
    @After fun resetRx() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    private fun factory(path: String = "") = app.factory(path)

    /**
     * Returns the millis of local midnight for a date, with the month counted from zero. The
     * milliseconds are cleared as well, because Calendar.set with six fields leaves the current
     * millisecond in place, and the date checks below compare these exact values.
     */
    private fun day(year: Int, month: Int, day: Int) = Calendar.getInstance().apply { set(year, month, day, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Test fun doctorTypesAndReasonsAreReadPerProfileAndCachedUntilRefreshed() {
        val repository = AppointmentRepositoryImpl(factory("appointments/"), schedulers)
        // p-anna is offered four doctor types and p-ben is not offered gynecologist; reasons are
        // read per profile and doctor type.
        val anna = repository.getDoctorSpecialties("p-anna").blockingGet()
        assertEquals(listOf("general_practitioner" to false, "gynecologist" to true, "dermatologist" to true, "dentist" to true),
            anna.map { it.identifier to it.isSpecialist })
        assertFalse("gynecologist" in repository.getDoctorSpecialties("p-ben").blockingGet().map { it.identifier })
        val reasons = repository.getReasons("p-anna", "dermatologist").blockingGet()
        assertEquals(listOf("screening" to "Skin screening", "acute" to "Acute complaints"), reasons.map { it.identifier to it.label })

        // the answers are kept per profile (and doctor type) until forced or refreshed
        assertSame(anna, repository.getDoctorSpecialties("p-anna").blockingGet())
        assertSame(reasons, repository.getReasons("p-anna", "dermatologist").blockingGet())
        // Passing true forces a fresh read, so a new list object comes back instead of the cached
        // one.
        val forced = repository.getDoctorSpecialties("p-anna", true).blockingGet()
        assertNotSame(anna, forced)
        // refresh() discards cached answers of both kinds, so the next specialty and reason calls
        // both return new objects.
        repository.refresh()
        assertNotSame(forced, repository.getDoctorSpecialties("p-anna").blockingGet())
        assertNotSame(reasons, repository.getReasons("p-anna", "dermatologist").blockingGet())
        // a doctor type that the profile isn't offered
        assertEquals(404, assertThrows(HttpException::class.java) { repository.getReasons("p-ben", "gynecologist").blockingGet() }.code())
    }

    @Test fun aBookingIsSentInTheServersNamesAndOneWithoutReasonIsRefused() {
        val repository = AppointmentRepositoryImpl(factory("appointments/"), schedulers)
        // The draft is built as the app's type and copied into this package's AppointmentData for
        // each submission, so the same draft can be reused below with its reason cleared.
        val draft = de.quaneza.mobile.appointment.AppointmentData(profileId = "p-anna", appointmentReasonIdentifier = "screening",
            appointmentDate = AppointmentDateFreeText(value = "Mornings"), additionalFreetext = "A new mole")
        // Any doctor of the dermatologist type near a Berlin zip.
        draft.doctor.apply { selection = SelectionTypes.ANY; typeIdentifier = "dermatologist"; city = "Berlin"; zip = "10115" }
        repository.submitAppointment(AppointmentData(draft)).blockingAwait()
        // Reads p-anna's timeline back as the demo user signed in through BackendRule. The booking
        // is expected as the first event, titled with the doctor type, with the reason label and
        // free text joined by " - " in its body.
        val event = backend.list(backend.http("GET", "/api/user/customer/profiles/p-anna/timeline-events", backend.signIn()).second)[0]
        assertEquals("Appointment request: Dermatologist", event["title"].asString)
        assertTrue(event.toString().contains("Skin screening - A new mole"))

        // Without a reason the server answers 400, which surfaces as an HttpException from
        // blockingAwait.
        draft.appointmentReasonIdentifier = null
        assertEquals(400, assertThrows(HttpException::class.java) { repository.submitAppointment(AppointmentData(draft)).blockingAwait() }.code())
    }

    @Test fun lastDoctorsAreStoredFavouritesFirstAndFilteredByType() {
        setFeatureFlags()
        // Joined as ServiceLocator2.provideDoctorRepository and BookingStateRegistry.getDoctorPreference join them.
        val store = SharedPreferencesStore(context, "p-anna")
        val repository = DoctorRepositoryImpl(store, JsonMapper())
        fun doctor(name: String, type: String = "dentist") = IDoctorRepository.MutableDoctorInfo(type, type, null, name, "Berlin", "10115", null)
        // A null filter shows doctors of every type; a type identifier keeps only doctors of that
        // type.
        fun choices(filter: String?) = LastDoctorViewModel(filter, DoctorSearchInteractor(repository, schedulers),
            DoctorFavouriteToggler(repository, schedulers), DeleteLastDoctorUseCase(repository, schedulers), VaccineAlertChecker(FeatureFlags))
        // A, B and C are added in that order and listed newest first, which gives C, B, A.
        listOf(doctor("A"), doctor("B", "dermatologist"), doctor("C")).forEach { repository.addDoctor(it).blockingAwait() }
        val viewModel = choices(null)
        val states = viewModel.observeState().test()
        val transitions = viewModel.observeTransitions().test()
        // checkCovidAlert comes first, and with every remote flag off the test expects
        // ShowAlertTransition as the first transition.
        viewModel.checkCovidAlert()
        viewModel.loadLastDoctors()
        assertEquals(listOf("C", "B", "A"), states.values().last().doctorList.map { it.name })

        // Index 2 is A, which becomes a favourite (mark true). Deleting C gives a
        // RefreshTransition. D is added straight to the repository, past the view model.
        viewModel.toggleFavourite(states.values().last().doctorList[2])
        viewModel.deleteDoctor(doctor("C"))
        repository.addDoctor(doctor("D")).blockingAwait()
        assertEquals(Transition.ShowAlertTransition, transitions.values()[0])
        assertTrue((transitions.values()[1] as Transition.FavouriteTransition).mark)
        assertEquals(Transition.RefreshTransition, transitions.values()[2])
        // kept in the profile's store, favourites first; a new one goes before the other ones
        val stored = DoctorRepositoryImpl(store, JsonMapper()).doctors.blockingGet()
        assertEquals(listOf("A" to true, "D" to false, "B" to false), stored.map { it.name to it.favourite })
        // The filtered view model has already loaded, so blockingFirst takes its current state.
        val dermatologists = choices("dermatologist").apply { loadLastDoctors() }.observeState().blockingFirst()
        assertEquals(listOf("B"), dermatologists.doctorList.map { it.name })
        (1..60).forEach { repository.addDoctor(doctor("N$it")).blockingAwait() }
        // The store holds 3 doctors plus 60 added ones, 63 in all, yet 50 come back, so the stored
        // list is capped at 50.
        assertEquals(50, DoctorRepositoryImpl(store, JsonMapper()).doctors.blockingGet().size)
    }

    @Test fun thePreferredTimeIsValidatedPerKindAndConfirmedInTheFormThatIsBooked() {
        // Joined as BookingStateRegistry.getPreferredTime(R.integer.appointment_free_text_max_length) joins it.
        val preferred = AppointmentPreferredTimeViewModel(FreeTextValidator(context.resources.getInteger(de.quaneza.mobile.R.integer.appointment_free_text_max_length)))
        val picker = AppointmentDatePickerViewModel()
        val events = preferred.events.test()
        // valid() reads the latest state's flag; confirmed() confirms and returns the payload of
        // the event that this produced.
        fun valid() = preferred.state3.value!!.isValid
        fun confirmed(): Any { preferred.confirmSelection(); return events.values().last().payload }
        // Confirming before any kind is chosen emits nothing.
        preferred.confirmSelection()
        events.assertNoValues()

        // free text: 2 to 250 characters once trimmed and put on one line
        preferred.selectType(ID_FREE_TEXT)
        // " a\n" trims to one character, under the minimum of two.
        preferred.onFreeTextEntered(" a\n")
        assertFalse(valid())
        preferred.onFreeTextEntered("Tuesday\nafter five")
        assertTrue(valid())
        preferred.onFreeTextEntered("x".repeat(251))
        assertFalse(valid())
        // as soon as possible: slots in the day's order; none or all four mean all day
        preferred.selectType(ID_ASAP)
        // The slots are handed in as EVENING, MORNING and come back in the day's order.
        preferred.onTimeSlotsSelected(listOf(EVENING, MORNING))
        assertEquals(listOf(MORNING, EVENING), (confirmed() as AppointmentDateAsap).timeSlots)
        // All four slots collapse to ALL_DAY.
        preferred.onTimeSlotsSelected(listOf(MORNING, NOON, AFTERNOON, EVENING))
        assertEquals(listOf(ALL_DAY), (confirmed() as AppointmentDateAsap).timeSlots)
        // picked dates: one to five, each with its slots
        preferred.selectType(ID_DATES_PICKED)
        // No dates are picked yet, so this kind is not valid.
        assertFalse(valid())
        (1..6).forEach { picker.addDate(day(2025, Calendar.MARCH, it), listOf(MORNING.ordinal, NOON.ordinal)) }
        // After six additions there are five dates and LIMIT_REACHED, so the sixth date was
        // refused. removeDate(7) points past the list, and the test expects it to change nothing.
        picker.removeDate(7)
        assertEquals(DatePickerAction.LIMIT_REACHED to 5, picker.getStateSubject().value!!.run { getState() to getDates().size })
        // Removing index 0 drops 1 March and leaves 2 to 5 March.
        picker.removeDate(0)
        // The picker's dates are handed over cast to AvailableDate.
        preferred.onDatesPicked(picker.getStateSubject().value!!.getDates().map { it as AvailableDate })
        assertTrue(valid())
        // changeDate(0) emits a DateChangePayload for the date at that position, 2 March, with its
        // slots turned back from ordinals into TimeSlot values.
        preferred.changeDate(0)
        val change = events.values().last().payload as DateChangePayload
        assertEquals(Triple(0, day(2025, Calendar.MARCH, 2), listOf(MORNING, NOON)), Triple(change.position, change.date, change.timeSlots))
        val dates = (confirmed() as DoctorDateSelection).dates
        assertEquals(listOf(2, 3, 4, 5), dates.map { Calendar.getInstance().apply { time = it.date }.get(Calendar.DAY_OF_MONTH) })
        assertTrue(dates.all { it.timeSlots == listOf(MORNING, NOON) })

        // the step's state survives the registry's save and restore
        val restored = AppointmentPreferredTimeViewModel(FreeTextValidator()).apply { setState(preferred.getState()) }
        assertEquals(ID_DATES_PICKED to true, restored.state3.value!!.run { id to isValid })

        // The picked dates' list as AppointmentPreferredTimeController feeds it: a restored list is a whole change,
        // one added date an insertion.
        val list = DateSlotAdapter(object : DateFormatter {
            override fun format(date: Date, currCal: Calendar) = date.toString()
        }, useDatePicker = true)
        val changes = mutableListOf<String>()
        list.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changes += "all" }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { changes += "inserted $positionStart" }
        })
        // The first setDates with four dates is reported as a whole change, recorded as "all".
        list.setDates(picker.getStateSubject().value!!.getDates())
        // Adding 9 March appends it after the four dates, so the second setDates reports an
        // insertion at position 4.
        picker.addDate(day(2025, Calendar.MARCH, 9), listOf(MORNING.ordinal))
        list.setDates(picker.getStateSubject().value!!.getDates())
        assertEquals(listOf("all", "inserted 4"), changes)
    }

    @Test fun theCalendarStartsOnTheThirdWorkdayAfterTodayAndSpansTwoMonths() {
        // Joined as DatePickerDialogController joins it; Friday, 20 December 2024.
        val today = Calendar.getInstance().apply { set(2024, Calendar.DECEMBER, 20, 9, 30) }
        val resolver = DayTypeResolver.create()
        // create gets today both as millis and as a Calendar; the same resolver also backs the
        // AvailableDaysProvider.
        val calendar = AppointmentCalendarViewModel.create(null, today.timeInMillis, listOf(NOON), resolver, AvailableDaysProvider(resolver), today)
        val states = calendar.getStateObservable().test()
        calendar.loadStartAndEnd()
        // Monday 23 and Tuesday 24 are workdays, 25 and 26 holidays: the third workday is Friday 27
        val shown = states.values().last() as State.Show
        // The end is two months after the start, 27 February 2025, and the selection begins on the
        // start day.
        assertEquals(listOf(day(2024, Calendar.DECEMBER, 27), day(2025, Calendar.FEBRUARY, 27), day(2024, Calendar.DECEMBER, 27)),
            listOf(shown.startMillis, shown.endMillis, shown.selectedMillis))

        // 1 January 2025 is a national holiday, so the state reports that day type and keeps the
        // earlier selection.
        calendar.loadWorkingDay(java.util.Date(day(2025, Calendar.JANUARY, 1)))
        assertEquals(DayTypeResolver.DayType.NationalHoliday to shown.selectedMillis,
            (states.values().last() as State.Show).run { dayType to selectedMillis })
        calendar.loadWorkingDay(java.util.Date(day(2025, Calendar.JANUARY, 2)))
        // Slots go in as ordinals, and the Saved state carries MORNING and EVENING as 0 and 3
        // together with the chosen date.
        calendar.selectTimeSlots(listOf(MORNING.ordinal, EVENING.ordinal))
        calendar.saveSelection()
        val saved = states.values().last() as State.Saved
        assertEquals(day(2025, Calendar.JANUARY, 2) to listOf(0, 3), saved.selectedDate to saved.timeSlots)
    }

    @Test fun theConsentStepShowsTheEarlierConsentAndChangesTheThirdPartyOne() {
        // Joined as ServiceLocator3's consent view model factory joins it.
        val profiles = app.profiles
        // Both the source and the use case work on the same profiles, so a change made through one
        // is seen when the profile is read again.
        val viewModel = AppointmentConsentViewModel(PrimaryProfileSource(profiles), ConsentChangeUseCase(profiles))
        val states = viewModel.state.test()
        val events = viewModel.events.test()
        viewModel.loadProfileConsent()
        // Anna gave the third-party consent only, not the earlier one
        assertEquals(ConsentState.Declined, states.values().last())

        // The test expects one event per check, in call order: Denied, Denied, Granted. After
        // checkConsentDisabled, p-anna's stored online-appointment consent reads REJECTED.
        viewModel.checkConsentEnabled()
        viewModel.checkConsentDisabled()
        assertEquals(Profile.Consent.REJECTED, profiles.getProfile("p-anna", false).blockingFirst().getConsent(Profile.CONSENT_ONLINE_DOCTOR_APPOINTMENT))
        viewModel.checkConsentEnabled()
        assertEquals(listOf(ConsentEvent.ConsentDenied, ConsentEvent.ConsentDenied, ConsentEvent.ConsentGranted), events.values())
    }
}

/** The remote feature flags that FeatureFlags reads (OttoApplication hands it the remote config): only [on] are set. */
internal fun setFeatureFlags(vararg on: String) = FeatureFlags.setPropertyProvider(object : PropertyProvider {
    override fun getString(key: String) = ""
    // A flag is on only when its key was passed in, so a call with no arguments turns every flag
    // off, and each call replaces the provider as a whole.
    override fun isFlagEnabled(key: String) = key in on
    // There is nothing to clear, since the provider holds only the keys it was given.
    override fun clear() {}
})
