/*
 * Drives the appointment booking wizard by holding one mutable appointment record and publishing
 * the current step. Each apply method writes user input into that record, then loadStep emits
 * LOADING and asks the step flow for the next step, emitting that step or ERROR. Edit navigation
 * asks the type mapper instead and marks the emitted state fromEdit. All subscriptions go into one
 * CompositeDisposable that refresh clears, and getState and setState carry the record and the
 * deeplink as a map for restoring.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.appointment.AppointmentAnyDoctorDataViewModel.AnyData as AddressInput
import de.quaneza.mobile.data.appointment.AppointmentReasonViewModel.ReasonResult
import de.quaneza.mobile.data.appointment.LastDoctorViewModel.DoctorSelection
import de.quaneza.mobile.data.appointment.ExtraInfoViewModel.ExtraInfoResult
import de.quaneza.mobile.data.appointment.AppointmentSpecificDoctorDataViewModel.SpecialistInputData
import de.quaneza.mobile.data.appointment.SpecialtyViewModel.SpecialtyResult
import de.quaneza.mobile.data.appointment.MutableAppointmentData as IAppointmentDataMutable
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

class AppointmentViewModel(
    appointmentData: IAppointmentDataMutable,
    deeplink: AppointmentSummary? = null,
    private val appointmentStepUseCase: AppointmentStateFlow,
    private val appointmentEditStepUseCase: AppointmentTypeMapper,
    private val closeAppointmentBeforeCloseUseCase: DoctorTypeChecker
) : LegacyView {

    enum class AppointmentStep {
        CONSENT_NEEDED,
        TERMINATE_NOT_AVAILABLE,
        TERMINATE_DISABLED,
        TERMINATE_NORMAL,
        TERMINATE_CONFIRM,
        PROFILE_SELECTOR,
        SPECIFIC_OR_ANY_DOCTOR,
        DOCTOR_SPECIALTY,
        ANY_DOCTOR_DATA,
        SPECIFIC_DOCTOR_DATA,
        PRIMARY_DOCTOR_CONFIRMATION,
        REASON_FOR_VISIT,
        PREFERRED_TIME,
        EXTRA_INFO,
        SUMMARY,
        FINISHED,
        LOADING,
        ERROR
    }

    companion object {
        const val STATE_KEY = "state"
        const val DEEPLINK_KEY = "deeplink"
    }

    class ViewModelState(
        private val state: AppointmentStep?,
        private val appointmentData: IAppointmentDataMutable,
        private val fromEdit: Boolean = false
    ) : Serializable {
        fun getAppointmentData() = appointmentData

        fun getState() = state

        fun getFromEdit() = fromEdit
    }

    private var appointmentData = appointmentData

    /**
     * A PublishSubject replays nothing, so a subscriber only sees states emitted after it
     * subscribes; to see LOADING, subscribe before calling any step method.
     */
    private val stateSubject =
        PublishSubject.create<ViewModelState>()

    private var deeplink = deeplink

    /**
     * Emits LOADING first, then the step from observeStates, or ERROR if it fails. Every
     * subscription is tracked in disposables.
     */
    private fun loadStep(step: AppointmentStep?) {
        stateSubject.onNext(ViewModelState(AppointmentStep.LOADING, appointmentData))

        // Together with the record and deeplink, the step passed in lets observeStates choose the
        // step to emit; each apply method passes the step whose input it just stored.
        appointmentStepUseCase.observeStates(step, appointmentData, deeplink).subscribe(
            { handleStep(it) },
            { handleError(it) }
        ).addTo(disposables)
    }

    private fun handleStep(step: AppointmentStep?) {
        stateSubject.onNext(ViewModelState(step, appointmentData))
    }

    private fun handleError(error: Throwable) {
        stateSubject.onNext(
            ViewModelState(
                AppointmentStep.ERROR,
                appointmentData
            )
        )
    }

    private fun handleTerminate(showClose: Boolean) {
        stateSubject.onNext(
            ViewModelState(
                if (showClose) {
                    AppointmentStep.TERMINATE_CONFIRM
                } else {
                    AppointmentStep.TERMINATE_NORMAL
                },
                appointmentData
            )
        )
    }

    private val disposables = CompositeDisposable()

    /**
     * Disposes every pending step, edit and terminate subscription so no late result is emitted;
     * the CompositeDisposable stays usable for later loads.
     */
    override fun refresh() {
        disposables.clear()
    }

    override fun setState(state: Any?) {
        // A null state is ignored. A non-null map must hold a record under STATE_KEY or the cast
        // throws, while the deeplink may be absent. Nothing is emitted here, so call reloadStep
        // afterwards to publish a step for the restored record.
        val map = state as Map<String, Any?>? ?: return

        val newAppointmentData = map[STATE_KEY] as IAppointmentDataMutable
        deeplink = map[DEEPLINK_KEY] as AppointmentSummary?
        appointmentData = newAppointmentData
    }

    override fun getState(): Any {
        return mapOf(
            STATE_KEY to appointmentData,
            DEEPLINK_KEY to deeplink
        )
    }

    fun getAppointmentData() = appointmentData

    fun getStateSubject() = stateSubject

    /**
     * Reloads the current state, using same appointment as before
     */
    fun reloadStep() {
        // A null step asks observeStates to resolve the current step without marking any step as
        // completed.
        loadStep(null)
    }

    /**
     * Edit navigation skips observeStates and LOADING. The resolved step is emitted with fromEdit =
     * true.
     */
    private fun editStep(step: AppointmentStep) {
        appointmentEditStepUseCase.createAppointmentTypeStream(step, appointmentData)
            .subscribe(
                { handleEditStep(it) },
                { handleEditError(it) }
            ).addTo(disposables)
    }

    private fun handleEditStep(step: AppointmentStep) {
        stateSubject.onNext(ViewModelState(step, appointmentData, true))
    }

    /**
     * Errors from edit navigation emit ERROR with fromEdit left at false.
     */
    private fun handleEditError(error: Throwable) {
        stateSubject.onNext(
            ViewModelState(
                AppointmentStep.ERROR,
                appointmentData
            )
        )
    }

    fun showSpecificOrAnyDoctor() {
        editStep(AppointmentStep.SPECIFIC_OR_ANY_DOCTOR)
    }

    fun showExtraInfo() {
        editStep(AppointmentStep.EXTRA_INFO)
    }

    /**
     * Unlike the edit-based show methods, showFinished, showSummary and showConsent go through
     * loadStep, so LOADING and the step flow apply.
     */
    fun showFinished() = loadStep(AppointmentStep.FINISHED)

    fun showPreferredTime() {
        editStep(AppointmentStep.PREFERRED_TIME)
    }

    fun showReasonForVisit() {
        editStep(AppointmentStep.REASON_FOR_VISIT)
    }

    fun applyExtraInfo(extraInfo: ExtraInfoResult) {
        appointmentData.additionalFreetext = extraInfo.extraInfo
        loadStep(AppointmentStep.EXTRA_INFO)
    }

    /**
     * result.doctorInfo must be non-null or the !! throws. The doctor's type is stored here, and
     * the contact fields go through applySpecificDoctor, which also loads the SPECIFIC_DOCTOR_DATA
     * step.
     */
    fun applyDoctorPreference(result: DoctorSelection) {
        appointmentData.doctor.selection = result.id

        val doctorInfo = result.doctorInfo!!

        appointmentData.doctor.typeIdentifier = doctorInfo.typeIdentifier
        appointmentData.doctor.freeTextType = doctorInfo.typeFreeText

        applySpecificDoctor(
            SpecialistInputData(
                doctorInfo.name,
                doctorInfo.phoneNumber,
                doctorInfo.city,
                doctorInfo.zip
            )
        )
    }

    fun confirmPrimaryDoctor(confirmation: Boolean) {
        appointmentData.followedPrimaryDoctorPrinciple = confirmation

        loadStep(AppointmentStep.PRIMARY_DOCTOR_CONFIRMATION)
    }

    fun selectProfile(it: Profile) {
        appointmentData.profileId = it.id

        loadStep(AppointmentStep.PROFILE_SELECTOR)
    }

    fun applyReasonForVisit(it: ReasonResult) {
        appointmentData.appointmentReasonIdentifier = it.reason?.identifier
        appointmentData.reasonFreeText = it.freeText

        loadStep(AppointmentStep.REASON_FOR_VISIT)
    }

    fun applySpecificDoctor(
        specificData: SpecialistInputData
    ) {
        appointmentData.doctor.name = specificData.name
        appointmentData.doctor.phoneNumber = specificData.phone
        // The input's address field is stored as the doctor's city.
        appointmentData.doctor.city = specificData.address
        appointmentData.doctor.zip = specificData.zip

        loadStep(AppointmentStep.SPECIFIC_DOCTOR_DATA)
    }

    /**
     * Only stores the text; no step is loaded or emitted.
     */
    fun applyFreeText(freeText: String) {
        appointmentData.doctor.freeTextType = freeText
    }

    fun applySpecialty(specialtyResult: SpecialtyResult) {
        val selectedSpecialtyIdentifier = specialtyResult.specialty.identifier

        // Free text is kept only for the "other" specialty, and any other choice clears it, so
        // switching from "other" to a named specialty drops the typed text.
        appointmentData.doctor?.run {
            typeIdentifier = selectedSpecialtyIdentifier

            if (selectedSpecialtyIdentifier != "other") {
                freeTextType = null
            }
        }

        // A non-specialist choice sets the primary-doctor confirmation back to null, so it is
        // unanswered again.
        if (!specialtyResult.specialty.isSpecialist) {
            appointmentData.followedPrimaryDoctorPrinciple = null
        }

        loadStep(AppointmentStep.DOCTOR_SPECIALTY)
    }

    /**
     * Overrides existing appointment
     */
    fun setAppointmentData(it: IAppointmentDataMutable) {
        // Replaces the record without emitting; later steps and getState use the new one.
        appointmentData = it
    }

    fun applyAnyDoctor(
        anyDoctorData: AddressInput
    ) {
        appointmentData.doctor?.run {
            zip = anyDoctorData.zip
            city = anyDoctorData.address
        }

        loadStep(AppointmentStep.ANY_DOCTOR_DATA)
    }

    fun showSummary() = loadStep(AppointmentStep.SUMMARY)

    /**
     * The boolean from the use case chooses the terminate step: true emits TERMINATE_CONFIRM,
     * false emits TERMINATE_NORMAL.
     */
    fun checkTerminate() {
        closeAppointmentBeforeCloseUseCase.observeHasDoctorType(appointmentData)
            .subscribe(
                { handleTerminate(it) }
            ).addTo(disposables)
    }

    fun applyPreferredDate(date: AppointmentDateSelection) {
        appointmentData.appointmentDate = date

        loadStep(AppointmentStep.PREFERRED_TIME)
    }

    fun applySpecificOrAnyDoctor(result: DoctorSelection) {
        // Read before overwriting so the old and new selections can be compared.
        val prevSelection = appointmentData.doctor?.selection

        appointmentData.doctor.selection = result.id

        // reset all doctor data when the selection changed
        if (prevSelection != result.id) {
            // typeIdentifier and selection survive the reset. Moving from one selection id to
            // another nulls the name, free text, city, zip and phone, while choosing the same id
            // again keeps them.
            appointmentData.doctor?.run {
                name = null
                freeTextType = null
                city = null
                zip = null
                phoneNumber = null
            }
        }

        loadStep(AppointmentStep.SPECIFIC_OR_ANY_DOCTOR)
    }

    fun showConsent() {
        loadStep(AppointmentStep.CONSENT_NEEDED)
    }
}
