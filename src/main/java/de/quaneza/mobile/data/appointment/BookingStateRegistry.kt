/*
 * Caches one view model per booking step under a string key and carries their saved states across
 * recreation. Getters build a step lazily with interactors from the service locator, store it in
 * stepCache, then apply and drop any pending state for its key. addPendingState fills pendingState
 * from a saved map; restoreAll pushes those states into steps that are already cached, and
 * saveState merges leftover pending entries with the live states of cached steps. The reason step
 * is rebuilt when the doctor type changes, the specific-doctor step can be prefilled from the
 * draft, and the summary step is never cached.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.ServiceLocator
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.appointment.AppointmentAnyDoctorDataViewModel as AddressInputViewModel
import de.quaneza.mobile.data.appointment.AppointmentSpecificDoctorDataViewModel as SpecialistInputViewModel
import de.quaneza.mobile.data.appointment.LastDoctorViewModel as DoctorSelectionViewModel

/**
 * Swap and restore appointment booking objects
 */
class BookingStateRegistry(
        private val appointmentDataProvider: AppointmentDataProvider,
        private val interactorLocator: ServiceLocator
) {

    /**
     * Supplies the current draft; the registry calls it each time it needs the draft rather than
     * keeping one.
     */
    interface AppointmentDataProvider {
        fun getAppointmentData(): AppointmentDraft
    }

    private companion object {
        const val DOCTOR_SPECIALTY_KEY = "booking_doctor_specialty"
        const val SPECIFIC_DOCTOR_KEY = "booking_specific_doctor_data"
        const val OTHER_SPECIALTY_KEY = "booking_doctor_other_specialty"
        const val EXTRA_INFO_KEY = "booking_extra_info"
        const val REASON_KEY = "booking_reason"
        const val PREFERRED_TIME_KEY = "booking_preferred_time"
        const val PREFERRED_TIME_SLOTS_KEY = "booking_preferred_time_time_slots"
        const val DOCTOR_PREFERENCE_KEY = "booking_doctor_preference"
        const val PREFERRED_DATE_PICKER_KEY = "booking_preferred_date_picker"
        const val ANY_DOCTOR_KEY = "booking_any_doctor_data"
    }

    // all objects copies are stored here
    private val stepCache = mutableMapOf<String, LegacyView>()

    // the restorable objects
    private val pendingState = mutableMapOf<String, Any>()

    // top level service for booking
    private fun getBookingInteractor(): AppointmentInteractor = interactorLocator.getAppointmentInteractor()

    private fun newSpecificDoctorData(profileId: String): SpecialistInputViewModel {
        return SpecialistInputViewModel(
                profileId = profileId,
                interactor = getBookingInteractor(),
                specificUseCase = getBookingInteractor().coordinator
        )
    }

    /**
     * remove returns and deletes the pending entry in one call, so each saved state is applied at
     * most once; a step with no pending entry is returned untouched.
     */
    private fun restoreStep(step: LegacyView, key: String): LegacyView {
        pendingState.remove(key)?.let {
            step.setState(it)
        }
        return step
    }

    fun getAnyDoctorData(profileId: String): AddressInputViewModel {
        // Each cached getter follows this shape: reuse the cached step or build and cache it, then
        // apply any pending state. The cast assumes the key only ever holds this step type.
        var step = stepCache[ANY_DOCTOR_KEY]

        if (step == null) {
            step = AddressInputViewModel(profileId, getBookingInteractor())
            stepCache[ANY_DOCTOR_KEY] = step
        }

        return restoreStep(step, ANY_DOCTOR_KEY) as AddressInputViewModel
    }

    fun getDatePicker(): AppointmentDatePickerViewModel {
        var step = stepCache[PREFERRED_DATE_PICKER_KEY]

        if (step == null) {
            step = AppointmentDatePickerViewModel()
            stepCache[PREFERRED_DATE_PICKER_KEY] = step
        }

        return restoreStep(step, PREFERRED_DATE_PICKER_KEY) as AppointmentDatePickerViewModel
    }

    fun getDoctorPreference(sourceId: String?): DoctorSelectionViewModel {
        var step = stepCache[DOCTOR_PREFERENCE_KEY]

        if (step == null) {
            // The draft's profileId must be set here or the !! throws; it is read only when the
            // step is first built, so a later profile change keeps the old repository.
            val repository = interactorLocator.getDoctorRepository(appointmentDataProvider.getAppointmentData().profileId!!)
            step = DoctorSelectionViewModel(
                sourceId,
                DoctorSearchInteractor(repository),
                DoctorFavouriteToggler(repository),
                DeleteLastDoctorUseCase(repository),
                VaccineAlertChecker(FeatureFlags)
            )
            stepCache[DOCTOR_PREFERENCE_KEY] = step
        }

        return restoreStep(step, DOCTOR_PREFERENCE_KEY) as DoctorSelectionViewModel
    }

    fun getExtraInfo(): ExtraInfoViewModel {
        var step = stepCache[EXTRA_INFO_KEY]

        if (step == null) {
            step = ExtraInfoViewModel(
                    getBookingInteractor()
            )
            stepCache[EXTRA_INFO_KEY] = step
        }

        return restoreStep(step, EXTRA_INFO_KEY) as ExtraInfoViewModel
    }

    fun getOtherSpecialty(): FreeTextViewModel {
        var step = stepCache[OTHER_SPECIALTY_KEY]

        if (step == null) {
            step = FreeTextViewModel(
                    DoctorFreeTextProvider(appointmentDataProvider),
                    OtherSpecialtyChecker(appointmentDataProvider),
                    FreeTextValidator(),
                    appointmentDataProvider
            )
            stepCache[OTHER_SPECIALTY_KEY] = step
        }

        return restoreStep(step, OTHER_SPECIALTY_KEY) as FreeTextViewModel
    }

    fun getPreferredTime(minFreeTextLength: Int): AppointmentPreferredTimeViewModel {
        var step = stepCache[PREFERRED_TIME_KEY]

        if (step == null) {
            // minFreeTextLength only takes effect on first creation; later calls reuse the cached
            // step and its validator.
            step = AppointmentPreferredTimeViewModel(FreeTextValidator(minFreeTextLength))
            stepCache[PREFERRED_TIME_KEY] = step
        }

        return restoreStep(step, PREFERRED_TIME_KEY) as AppointmentPreferredTimeViewModel
    }

    fun getTimeSlots(): TimeSlotPickerViewModel {
        var step = stepCache[PREFERRED_TIME_SLOTS_KEY]

        if (step == null) {
            step = TimeSlotPickerViewModel()
            stepCache[PREFERRED_TIME_SLOTS_KEY] = step
        }

        return restoreStep(step, PREFERRED_TIME_SLOTS_KEY) as TimeSlotPickerViewModel
    }

    /**
     * The reason for visit depends on the doctor type, which makes the whole step re-created when the doctor type changes
     */
    fun getReason(profileId: String, doctorType: String): AppointmentReasonViewModel {
        var step = (stepCache[REASON_KEY] as AppointmentReasonViewModel?)

        if (step == null) {
            step = AppointmentReasonViewModel(
                profileId = profileId,
                doctorType = doctorType,
                freeTextUseCase = FreeTextValidator(),
                getReasonsUseCase = GetReasonsUseCase(getBookingInteractor())
            )
        }

        // Because restoring runs before the type check, a pending state is used up even when the
        // step is then replaced; on a mismatch the fresh step starts without it.
        restoreStep(step, REASON_KEY)

        if (step.doctorType != doctorType) {
            step = AppointmentReasonViewModel(
                profileId = profileId,
                doctorType = doctorType,
                freeTextUseCase = FreeTextValidator(),
                getReasonsUseCase = GetReasonsUseCase(getBookingInteractor())
            )
        }

        // Written on every call, so a newly built or replaced step ends up cached.
        stepCache[REASON_KEY] = step

        return step
    }

    fun getDoctorSpecialty(profileId: String): SpecialtyViewModel {
        var step = stepCache[DOCTOR_SPECIALTY_KEY]

        if (step == null) {
            step = SpecialtyViewModel(
                    profileId = profileId,
                    interactor = getBookingInteractor(),
                    getSelectedUseCase = PrimaryDoctorLoader(
                            appointmentDataProvider,
                            getBookingInteractor(),
                            profileId
                    )
            )
            stepCache[DOCTOR_SPECIALTY_KEY] = step
        }

        return restoreStep(step, DOCTOR_SPECIALTY_KEY) as SpecialtyViewModel
    }

    fun getSpecificDoctorData(profileId: String): SpecialistInputViewModel {
        var step = stepCache[SPECIFIC_DOCTOR_KEY]

        if (step == null) {
            step = newSpecificDoctorData(profileId)
            stepCache[SPECIFIC_DOCTOR_KEY] = step
        }

        step = step as SpecialistInputViewModel

        // With no pending state, the draft prefills the step; a pending state takes precedence and
        // is applied instead.
        if (!pendingState.containsKey(SPECIFIC_DOCTOR_KEY)) {
            val appointmentData = appointmentDataProvider.getAppointmentData()

            // Prefill runs only when the selection is not "any" and a name is set; phone, city and
            // zip must then also be non-null or the !! throws.
            if (appointmentData.doctor?.selection != "any"
                    && appointmentData.doctor?.name != null) {
                step.updateAll(
                        name = appointmentData.doctor?.name!!,
                        phone = appointmentData.doctor?.phoneNumber!!,
                        city = appointmentData.doctor?.city!!,
                        zipCode = appointmentData.doctor?.zip!!
                )
            }
        } else {
            restoreStep(step, SPECIFIC_DOCTOR_KEY)
        }


        return step
    }

    /**
     * Is always re-created, it is not kept in the step cache
     */
    fun getPrimaryDoctorStep(): AppointmentSummaryViewModel {
        // A new summary step is built from the draft read at this moment; nothing is added to
        // stepCache or restored.
        return AppointmentSummaryViewModel(
            appointmentDataProvider.getAppointmentData(),
            getBookingInteractor(),
            AppointmentCreator(
                getBookingInteractor(),
                AppointmentDoctorSaver(
                    getBookingInteractor(),
                    interactorLocator.getDoctorRepository(appointmentDataProvider.getAppointmentData().profileId!!)
                )
            ),
            AppointmentReasonsUseCase(
                GetReasonsUseCase(getBookingInteractor())
            )
        )
    }

    /**
     * Applies the pending states to all cached steps
     */
    fun restoreAll() {
        // Only existing keys are reassigned during iteration, so the map's key set stays the same.
        for (entry in stepCache.entries) {
            stepCache[entry.key] = restoreStep(entry.value, entry.key)
        }
    }

    /**
     * Add pending states
     *
     * @param state States that are going to be put into [pendingState]
     */
    fun addPendingState(state: Map<String, Any>?) {
        // A null map is ignored; an entry under a key that is already pending overwrites the older
        // value.
        state ?: return

        pendingState.putAll(state)
    }

    fun saveState(): Map<String, Any> {
        // Pending entries go in first so states for steps never built survive another save; for
        // example, a saved reason state stays in the map if getReason was never called.
        val result = mutableMapOf<String, Any>()

        // put non applied pending states into new state
        result.putAll(pendingState)

        // replace all pending states by the current state
        for (entry in stepCache) {
            // A live step's state replaces any pending entry under the same key.
            // A step that keeps no state (null) leaves the entry as it is.
            result[entry.key] = entry.value.getState() ?: continue
        }

        return result
    }
}
