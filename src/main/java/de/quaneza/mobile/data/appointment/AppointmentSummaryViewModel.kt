/*
 * Backs an appointment summary: load() submits the draft through the appointment creator and
 * publishes LOADING, then SUCCESS or ERROR, each paired with the same draft, on a BehaviorSubject.
 * getStateStream exposes that subject, while getState and setState read and restore it. The
 * remaining stream methods derive display pieces from the draft held since construction: the free
 * text, the chosen date shape, the reason summary, the doctor description and the profile display
 * name. Each stream is built when called and does not touch the load state.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Single
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import java.io.Serializable

class AppointmentSummaryViewModel(
    private val appointmentData: AppointmentDraft,
    private val interactor: AppointmentInteractor,
    private val makeAppointmentUseCase: AppointmentCreator,
    private val getReasonSummaryUseCase: AppointmentReasonsUseCase,
) : LegacyView {
    enum class LoadState {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * getState returns this pairing, and setState accepts only this type.
     */
    class AppointmentState(
        val state: LoadState,
        val data: AppointmentDraft
    ) : Serializable

    /**
     * type carries the specialty label, freeText is set only for the "other" specialty, and desc
     * holds the lines from describeDoctor or describeCity.
     */
    data class DoctorResult(
        val type: String? = null,
        val freeText: String? = null,
        val desc: List<String?>
    )

    /**
     * It starts at INITIAL, so a subscriber always receives a state at once, and later subscribers
     * get the latest one.
     */
    private val stateSubject = BehaviorSubject.createDefault(AppointmentState(LoadState.INITIAL, appointmentData))
    private var currentSubscription: Disposable? = null

    fun load() {
        // The old handle is passed to dispose() and then replaced, so currentSubscription only ever
        // keeps the newest request.
        currentSubscription?.dispose()
        emit(LoadState.LOADING, appointmentData)
        currentSubscription = makeAppointmentUseCase.makeAppointment(appointmentData)
            .subscribe({
                onLoadSuccess()
            }) { e ->
                onLoadError(e)
            }
    }

    private fun onLoadSuccess() {
        emit(LoadState.SUCCESS, appointmentData)
    }

    private fun onLoadError(e: Throwable) {
        DebugLog.logException(e)
        emit(LoadState.ERROR, appointmentData)
    }

    /**
     * Only cancels the pending request and emits nothing, so the last state, possibly LOADING,
     * stays in place.
     */
    override fun refresh() {
        currentSubscription?.dispose()
    }

    /**
     * Values that are not an AppointmentState, including null, are ignored.
     */
    override fun setState(data: Any?) {
        (data as? AppointmentState)?.let {
            stateSubject.onNext(it)
        }
    }

    override fun getState(): Any? = stateSubject.getValue()

    /**
     * A null zip becomes an empty string, so zip null with city "Berlin" gives " Berlin".
     */
    private fun describeCity(formData: AppointmentFormData) = listOf(
        (formData.zip ?: "") + " " + formData.city
    )

    /**
     * Three lines: name, "zip city" and phone number. Name and phone may be null entries.
     */
    private fun describeDoctor(formData: AppointmentFormData) = listOf(
        formData.name,
        formData.zip + " " + formData.city,
        formData.phoneNumber
    )

    private fun emit(state: LoadState, data: AppointmentDraft) {
        stateSubject.onNext(AppointmentState(state, data))
    }

    /**
     * Completes empty when the extra free text is null or blank, and otherwise emits it.
     */
    fun freeTextStream(): Maybe<String> {
        return Maybe.just(appointmentData)
            .filter { !it.additionalFreetext.isNullOrBlank() }
            .map { it.additionalFreetext }
    }

    /**
     * Date selection becomes a list with one entry per date, ASAP becomes one undated entry, and
     * free text becomes a nested text item. A null or unknown type fails the Single.
     */
    fun dateSelectionStream(): Single<AppointmentSealedBase> {
        return Single.just(appointmentData).map {
            when (val info = it.appointmentDate) {
                null -> throw IllegalArgumentException("Invalid date info.")
                is DoctorDateSelection -> {
                    val dates = mutableListOf<AvailableDate>()
                    // Keeps the order of info.dates and converts each date's time slots into
                    // ranges.
                    info.dates.forEach { doctorInfo ->
                        dates.add(
                            AvailableDate(
                                doctorInfo.date,
                                TimeSlotRangeMapper().toSlotRanges(doctorInfo.timeSlots)
                            )
                        )
                    }
                    ItemList(dates)
                }
                is AppointmentDateAsap -> {
                    SingleItem(UndatedSlots(TimeSlotRangeMapper().toSlotRanges(info.timeSlots)))
                }
                is AppointmentDateFreeText -> {
                    NestedItemEntry(TextAppointmentItem(info.value))
                }
                else -> throw IllegalArgumentException("Invalid date type.")
            }
        }
    }

    /**
     * profileId and typeIdentifier are asserted while this runs, so missing values throw before
     * the Maybe exists.
     */
    fun reasonSummaryStream(): Maybe<AppointmentNotice> {
        return getReasonSummaryUseCase.getReasonSelections(
            appointmentData.profileId!!,
            appointmentData.doctor!!.typeIdentifier!!,
            appointmentData.appointmentReasonIdentifier,
            appointmentData.reasonFreeText
        )
    }

    fun doctorResultStream(): Single<DoctorResult> {
        // A missing doctor or specialty is returned through Single.error instead of being thrown.
        // profileId is still asserted below.
        val doctor = appointmentData.doctor
            ?: return Single.error(IllegalStateException("No doctor info."))
        val doctorSpecialtyType = doctor.selection
        val doctorSpecialtyId = doctor.typeIdentifier
            ?: return Single.error(IllegalStateException("No doctor specialty."))

        // Only the "other" specialty keeps the typed free text.
        val freeText = if (doctorSpecialtyId == "other") doctor.freeTextType else null
        // Flatten the specialty list and pick the doctor's specialty
        return interactor.getDoctorSpecialties(appointmentData.profileId!!)
            .flattenAsObservable { it }
            .filter { it.identifier == doctorSpecialtyId }
            .firstOrError()
            .map {
                // Built from the first specialty whose identifier matches. With no match,
                // firstOrError ends the Single with NoSuchElementException. The "any" selection
                // shows only zip and city, and every other selection, null included, shows name,
                // address and phone.
                DoctorResult(
                    it.label,
                    freeText,
                    desc = if (doctorSpecialtyType != "any") {
                        describeDoctor(doctor)
                    } else {
                        describeCity(doctor)
                    }
                )
            }
    }

    fun profileStream(): Single<String> {
        // A null profile id goes through Single.error here rather than failing on !!.
        return if (appointmentData.profileId == null) {
            Single.error(IllegalStateException("Empty profile id."))
        } else {
            interactor.getDisplayName(appointmentData.profileId!!)
        }
    }

    /**
     * Returns the subject itself, so a subscriber first receives the latest state.
     */
    fun getStateStream() = stateSubject
}
