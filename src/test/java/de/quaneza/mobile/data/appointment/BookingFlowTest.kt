/*
 * Drives the booking flow one step at a time with the real view models, backed by the in-process
 * backend, a hand-built ServiceLocator and per-profile doctor stores. Each Booking wraps one
 * AppointmentViewModel and a BookingStateRegistry that reads its draft. A test takes a step's view
 * model from the registry, subscribes the flow's matching apply method to that view model's
 * results, acts on it, and then checks the step the flow reached. The app and the interactor are
 * built lazily, after the rule has started the server, and the app is closed after each test.
 */
package de.quaneza.mobile.data.appointment

import android.app.Application
import de.quaneza.mobile.address.ZipValidator
import de.quaneza.mobile.appointment.DoctorRepositoryImpl
import de.quaneza.mobile.cache.JsonMapper
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.Companion.ID_ASAP
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.ANY_DOCTOR_DATA
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.CONSENT_NEEDED
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.DOCTOR_SPECIALTY
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.ERROR
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.EXTRA_INFO
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.PREFERRED_TIME
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.PROFILE_SELECTOR
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.REASON_FOR_VISIT
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.SPECIFIC_DOCTOR_DATA
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.SPECIFIC_OR_ANY_DOCTOR
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.SUMMARY
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.TERMINATE_CONFIRM
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.TERMINATE_NORMAL
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep.TERMINATE_NOT_AVAILABLE
import de.quaneza.mobile.data.appointment.AppointmentSummaryViewModel.LoadState
import de.quaneza.mobile.data.appointment.LastDoctorViewModel.DoctorSelection
import de.quaneza.mobile.data.appointment.LastDoctorViewModel.Transition
import de.quaneza.mobile.data.profile.ConsentChangeUseCase
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.SignedInApp
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.ServiceLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import de.quaneza.mobile.appointment.AppointmentData as Draft

/**
 * The booking flow as AppointmentController joins it (AppointmentViewModel on the interactor's step flow, the step view
 * models from BookingStateRegistry), against the backend stand-in; the test plays the screens, handing each step's
 * result to the flow as they do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookingFlowTest {
    /**
     * The server starts before each test and stops after it.
     */
    @get:Rule val backend = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Building the app also turns every remote flag off, so the flags are in a known state when
     * the app is first used.
     */
    private val app by lazy { SignedInApp(backend, context).also { setFeatureFlags() } }
    /**
     * Holds one doctor repository per profile id, shared by the registry's steps and lastDoctors.
     */
    private val doctorStores = mutableMapOf<String, IDoctorRepository>()

    /** di.ServiceLocator's answers for the appointment package (as ServiceLocator2 builds them). */
    private val locator = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServiceLocator::class.java)) { _, method, args ->
        when (method.name) {
            "getProfileInteractor" -> app.profiles
            "getAppointmentInteractor" -> interactor
            "getDoctorRepository" -> doctorStores.getOrPut(args[0] as String) {
                // The repository is made once per profile id and reused, so the doctor that a
                // summary stores is what lastDoctors reads later. Any locator method not listed
                // throws, so a test that reaches another one fails at once.
                DoctorRepositoryImpl(SharedPreferencesStore(context, args[0] as String), JsonMapper())
            }
            else -> throw UnsupportedOperationException(method.name)
        }
    } as ServiceLocator
    /**
     * Lazy breaks the cycle in which the proxy hands out this interactor and the interactor takes
     * the proxy; it is built on its first request.
     */
    private val interactor: AppointmentInteractor by lazy { AppointmentInteractor(app.factory("appointments/"), locator, ZipValidator(), app.schedulers) }

    /**
     * Closes the signed-in app after each test.
     */
    @After fun tearDown() = app.close()

    /**
     * link, when given, is a booking link whose named steps the flow skips.
     */
    private inner class Booking(link: AppointmentSummary? = null) : BookingStateRegistry.AppointmentDataProvider {
        val flow = AppointmentViewModel(Draft(), link, interactor.appointmentStarter, interactor.doctorCache, DoctorTypeChecker())
        // Records the step of every state the flow emits; step is the latest, so checks see where
        // the last action led.
        private val steps = flow.getStateSubject().map { it.getState()!! }.test()
        val step get() = steps.values().last()
        // The registry gets this Booking as its data provider, so the step view models work on the
        // flow's own draft.
        val registry = BookingStateRegistry(this, locator)
        override fun getAppointmentData() = flow.getAppointmentData()
    }

    private fun profile(id: String) = app.profiles.getProfile(id, false).blockingFirst()

    private fun lastDoctors(profileId: String) = locator.getDoctorRepository(profileId).doctors.blockingGet()

    @Test fun aSpecificDoctorIsBookedStepByStepAndKeptAsLastDoctor() {
        val booking = Booking()
        // reloadStep emits the current step; with an empty draft and no link, that is the profile
        // choice.
        booking.flow.reloadStep()
        assertEquals(PROFILE_SELECTOR, booking.step)
        booking.flow.selectProfile(profile("p-anna"))
        assertEquals(SPECIFIC_OR_ANY_DOCTOR, booking.step)

        val preference = booking.registry.getDoctorPreference(null)
        // Only SelectionTransition results go to the flow; other transitions are ignored.
        preference.observeTransitions().subscribe { (it as? Transition.SelectionTransition)?.let { booking.flow.applySpecificOrAnyDoctor(it.result) } }
        // true picks a specific doctor, so the flow goes to the doctor type and then to the
        // specific doctor's data.
        preference.selectAnyOrSpecific(true)
        assertEquals(DOCTOR_SPECIALTY, booking.step)
        val specialty = booking.registry.getDoctorSpecialty("p-anna")
        specialty.getResults().subscribe(booking.flow::applySpecialty)
        specialty.loadSpecialties()
        // Picks dermatologist from the loaded specialties; confirmSelection hands it to the flow.
        specialty.selectSpecialty(specialty.getStateObservable().value!!.specialties!!.first { it.identifier == "dermatologist" })
        specialty.confirmSelection()
        assertEquals(SPECIFIC_DOCTOR_DATA, booking.step)

        // the doctor's name and a zip of five characters; the city comes from the profile
        val doctor = booking.registry.getSpecificDoctorData("p-anna")
        doctor.inputSubject.subscribe(booking.flow::applySpecificDoctor)
        doctor.loadSpecialists()
        doctor.updateName("Dr. Weber")
        // With a four-character zip and no phone yet, the first submit leaves isValidated false.
        doctor.updateZip("1011")
        doctor.submit()
        assertFalse(doctor.isValidated)
        // With a phone and a five-digit zip, the second submit passes and the flow moves on to the
        // reason.
        doctor.updatePhone("030 5550100")
        doctor.updateZip("10115")
        doctor.submit()
        assertEquals(REASON_FOR_VISIT, booking.step)

        val reason = booking.registry.getReason("p-anna", "dermatologist")
        reason.getResults().subscribe(booking.flow::applyReasonForVisit)
        reason.loadReasons()
        // The first reason, which the summary later shows as Skin screening.
        reason.selectReason(reason.getStateObservable().value!!.reasons!![0])
        reason.submitSelection()
        assertEquals(PREFERRED_TIME, booking.step)
        val time = booking.registry.getPreferredTime(250)
        // Each confirmed event's payload is the chosen date form, and it goes straight to the
        // flow.
        time.events.subscribe { booking.flow.applyPreferredDate(it.payload as AppointmentDateSelection) }
        time.selectType(ID_ASAP)
        time.onTimeSlotsSelected(listOf(TimeSlot.MORNING))
        time.confirmSelection()
        assertEquals(EXTRA_INFO, booking.step)
        // extra information: up to 500 characters
        val extra = booking.registry.getExtraInfo()
        extra.observeResult().subscribe(booking.flow::applyExtraInfo)
        extra.updateInfo("x".repeat(501))
        // At 501 characters the step cannot go on.
        assertFalse(extra.observeState().value!!.canNext)
        extra.updateInfo("A new mole")
        extra.submit()
        assertEquals(SUMMARY, booking.step)

        val summary = booking.registry.getPrimaryDoctorStep()
        // The doctor lines are the name, the zip with the profile's city, and the phone.
        assertEquals(listOf("Dr. Weber", "10115 Berlin", "030 5550100"), summary.doctorResultStream().blockingGet().desc)
        assertEquals("Skin screening", summary.reasonSummaryStream().blockingGet().label)
        assertEquals("Anna Beispiel", summary.profileStream().blockingGet())
        // load submits the booking; on SUCCESS the server's timeline holds it and the specific
        // doctor is stored as p-anna's last doctor.
        summary.load()
        assertEquals(LoadState.SUCCESS, summary.getStateStream().value!!.state)
        val event = backend.list(backend.http("GET", "/api/user/customer/profiles/p-anna/timeline-events", backend.signIn()).second)[0]
        assertEquals("Appointment request: Dermatologist", event["title"].asString)
        assertTrue(event.toString().contains("Skin screening - A new mole"))
        assertEquals(listOf("Dr. Weber" to "Dermatologist"), lastDoctors("p-anna").map { it.name to it.typeName })
        // Finishing after success ends the flow normally.
        booking.flow.showFinished()
        assertEquals(TERMINATE_NORMAL, booking.step)
    }

    @Test fun aLinkedBookingSkipsTheStepsItNamesAndAFailedSubmissionKeepsNoDoctor() {
        // A check-up's booking link: profile, doctor type and reason (DeepLink's names).
        val link = object : AppointmentSummary {
            // The link names p-ben and the vaccination type with no specific doctor, so the flow
            // starts at the doctor choice and later skips the reason step as well.
            override val profileId = "p-ben"
            override val specialtyIdentifier = "vaccination"
            override val doctorIdentifier: String? = null
            override val reasonText = "pediatrician"
            override val isFollowedPrimaryDoctorPrinciple = false
        }
        val booking = Booking(link)
        booking.flow.reloadStep()
        assertEquals(SPECIFIC_OR_ANY_DOCTOR, booking.step)
        booking.flow.applySpecificOrAnyDoctor(DoctorSelection(SelectionTypes.ANY))
        assertEquals(ANY_DOCTOR_DATA, booking.step)

        // any doctor near a city (not blank) and a zip of five characters, prefilled from the profile
        val address = booking.registry.getAnyDoctorData("p-ben")
        address.events.subscribe(booking.flow::applyAnyDoctor)
        address.prefillAddress()
        // Neither the three-digit zip nor, later, the blank city passes; only Potsdam with zip
        // 14467 validates, and then submit moves on to the preferred time.
        address.validateZip("101")
        address.submit()
        address.validateCity(" ")
        address.validateZip("14467")
        assertFalse(address.isValidated)
        address.validateCity("Potsdam")
        address.submit()
        assertEquals(PREFERRED_TIME, booking.step)
        // The remaining steps are fed straight to the flow, including an empty extra info.
        booking.flow.applyPreferredDate(AppointmentDateFreeText(value = "Mornings"))
        booking.flow.applyExtraInfo(ExtraInfoViewModel.ExtraInfoResult(""))
        assertEquals(SUMMARY, booking.step)

        val summary = booking.registry.getPrimaryDoctorStep()
        // An any-doctor booking shows only zip and city, and its reason label reads Vaccination.
        assertEquals(listOf("14467 Potsdam"), summary.doctorResultStream().blockingGet().desc)
        assertEquals("Vaccination", summary.reasonSummaryStream().blockingGet().label)
        summary.load()
        assertEquals(LoadState.SUCCESS, summary.getStateStream().value!!.state)
        // An any-doctor booking stores no last doctor.
        assertTrue(lastDoctors("p-ben").isEmpty())
        // a booking that the server refuses (no known reason) keeps no doctor either
        booking.getAppointmentData().apply {
            // Changing the draft in place makes the next load send an unknown reason with a
            // specific doctor; the server refuses it, the state turns ERROR, and that doctor is
            // not stored.
            appointmentReasonIdentifier = "unknown"
            doctor.apply { selection = SelectionTypes.SPECIFIC; name = "Dr. Ott"; phoneNumber = "0331 1" }
        }
        summary.load()
        assertEquals(LoadState.ERROR, summary.getStateStream().value!!.state)
        assertTrue(lastDoctors("p-ben").isEmpty())
    }

    @Test fun theFlowEndsWhereBookingIsOffAsksForConsentAndItsStepsSurviveARestore() {
        val booking = Booking()
        val availability = AppointmentAvailabilityChecker(locator, interactor.cityZipInteractor)
        // Availability is true with every flag off and false once KEY_APPOINTMENT_BOOKING_DISABLED
        // is on, and choosing a profile then ends the flow as not available.
        assertTrue(availability.observeAvailability().blockingGet())
        setFeatureFlags(FeatureFlags.KEY_APPOINTMENT_BOOKING_DISABLED)
        assertFalse(availability.observeAvailability().blockingGet())
        booking.flow.selectProfile(profile("p-anna"))
        assertEquals(TERMINATE_NOT_AVAILABLE, booking.step)
        // With the flags off again, an id that the profiles don't know leads to the ERROR step.
        setFeatureFlags()
        booking.flow.selectProfile(Profile(id = "p-unknown"))
        assertEquals(ERROR, booking.step)
        // the primary profile's third-party consent decides for every profile
        val consent = ConsentChangeUseCase(app.profiles)
        consent.changeConsent(Profile.CONSENT_ONLINE_DOCTOR_APPOINTMENT, false).blockingGet()
        booking.flow.selectProfile(profile("p-ben"))
        assertEquals(CONSENT_NEEDED, booking.step)
        // Once consent is given again, showConsent checks it anew and the flow goes on to the
        // doctor choice.
        consent.changeConsent(Profile.CONSENT_ONLINE_DOCTOR_APPOINTMENT, true).blockingGet()
        booking.flow.showConsent()
        assertEquals(SPECIFIC_OR_ANY_DOCTOR, booking.step)
        // closing asks first once a doctor type is chosen
        booking.flow.checkTerminate()
        // With no doctor type yet, closing ends at once; once typeIdentifier is set, closing asks
        // for confirmation first.
        assertEquals(TERMINATE_NORMAL, booking.step)
        booking.getAppointmentData().doctor.typeIdentifier = "dentist"
        booking.flow.checkTerminate()
        assertEquals(TERMINATE_CONFIRM, booking.step)

        // Fills two steps of the first booking, then moves their saved state into a fresh
        // Booking's registry through addPendingState.
        booking.registry.getExtraInfo().updateInfo("Evenings only")
        booking.registry.getReason("p-ben", "dentist").selectReason(Reason("pain", "Tooth pain"))
        val restored = Booking().registry.apply { addPendingState(booking.registry.saveState()) }
        assertEquals("Evenings only", restored.getExtraInfo().observeState().value!!.info)
        // A reason step is kept per profile and doctor type, so the same pair gets its selection
        // back.
        assertEquals("pain", restored.getReason("p-ben", "dentist").getStateObservable().value!!.reason!!.identifier)
        // the reason step of another doctor type starts afresh
        assertNull(restored.getReason("p-ben", "pediatrician").getStateObservable().value!!.reason)
    }
}
