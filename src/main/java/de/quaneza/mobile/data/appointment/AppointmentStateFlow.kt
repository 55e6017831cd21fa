/*
 * Works out which appointment booking step comes after the one just completed. observeStates takes
 * the previous step, the mutable appointment data and an optional summary, and returns a Single
 * that emits the next step. Some steps are skipped: the code fills the data from the summary, or
 * from a single available choice, and then calls observeStates again with the skipped step as the
 * previous one. The injected repositories handle the profile, availability, consent and specialty
 * lookups. Each observeStates call adds all of its inner subscriptions to one CompositeDisposable,
 * which is disposed when the returned Single is disposed.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.CompositeDisposable

/**
 * Keeps no flow state of its own. Per-flow data lives in the MutableAppointmentData passed to
 * observeStates, and several branches write into it before moving on.
 */
class AppointmentStateFlow(private val schedulers: Schedulers,
                           private val profileInteractor: ProfileRepository,
                           private val appointmentInteractor: AppointmentInteractor,
                           private val appointmentAvailabilityUseCase: AppointmentAvailabilityUseCase) {

    /**
     * Stops at CONSENT_NEEDED unless the primary profile has already accepted the third-party
     * consent. If it has, the step is skipped by recursing from CONSENT_NEEDED, which then yields
     * SPECIFIC_OR_ANY_DOCTOR.
     */
    private fun checkProfileConsent(
            emitter: SingleEmitter<AppointmentStep>,
            appointmentData: MutableAppointmentData,
            summary: AppointmentSummary? = null,
            disposable: CompositeDisposable) {

        profileInteractor.getProfiles(false)
                .map {
                    // first throws NoSuchElementException inside map when no profile is primary,
                    // so the error callback receives it and fails the emitter.
                    it.first { it.isPrimary }
                }.subscribe({ profile ->

                    // check for consent and  need to accept or not.
                    if (profile.getConsent("online_doctor_appointment_3rd_party") != Profile.Consent.ACCEPTED) {
                        emitter.onSuccess(AppointmentStep.CONSENT_NEEDED)
                    } else {
                        observeStates(AppointmentStep.CONSENT_NEEDED, appointmentData, summary).subscribe({ step ->
                            emitter.onSuccess(step)
                        }, {
                            // tryOnError does not throw an undeliverable error when the emitter
                            // has already finished or been disposed.
                            emitter.tryOnError(it)
                        }).addTo(disposable)
                    }

                }, { error ->
                    emitter.tryOnError(error)

                }).addTo(disposable)
    }

    /**
     * Without a profileId in the summary, more than one profile stops the flow at
     * PROFILE_SELECTOR. A single profile is chosen automatically, and the flow continues as if
     * PROFILE_SELECTOR had been completed. A profileId from the summary is used as given.
     */
    private fun selectProfile(
            emitter: SingleEmitter<AppointmentStep>,
            appointmentData: MutableAppointmentData,
            summary: AppointmentSummary? = null,
            disposable: CompositeDisposable) {

        // isNullOrEmpty is true both for a null summary and for a summary whose profileId is null
        // or empty.
        if (summary?.profileId.isNullOrEmpty()) {
            profileInteractor.getProfiles(false)
                    .subscribe({ profilesList ->

                        // More than one profiles needs to select.
                        if (profilesList.size > 1) {
                            emitter.onSuccess(AppointmentStep.PROFILE_SELECTOR)
                        } else {

                            // Only one profile select it automatically.
                            appointmentData.profileId = profilesList[0].id
                            observeStates(AppointmentStep.PROFILE_SELECTOR, appointmentData, summary).subscribe({ step ->
                                emitter.onSuccess(step)
                            }, {
                                emitter.tryOnError(it)
                            }).addTo(disposable)
                        }
                    }, {
                        emitter.tryOnError(it)
                    })
                    .addTo(disposable)
        } else {
            appointmentData.profileId = summary?.profileId
            observeStates(AppointmentStep.PROFILE_SELECTOR, appointmentData, summary).subscribe({ step ->
                emitter.onSuccess(step)
            }, {
                emitter.tryOnError(it)
            }).addTo(disposable)
        }
    }

    // PCP opt-in is needed when the profile requires it and the summary does not state that the primary doctor principle is followed.
    private fun isPcpOptInNeeded(profile: Profile, summary: AppointmentSummary? = null): Boolean {
        return profile.isPcpOptinRequired() && (summary == null || !summary.isFollowedPrimaryDoctorPrinciple)
    }

    /**
     * Maps the step the user just completed to the next step to show; a null previous starts the
     * flow with profile selection. The work runs only when the Single is subscribed. The helpers
     * and the nested calls it starts all deliver into the same emitter, so only the first result
     * counts.
     */
    fun observeStates(previous: AppointmentStep?, appointmentData: MutableAppointmentData, summary: AppointmentSummary? = null, isMainFlow: Boolean = false): Single<AppointmentStep> {

        // Created once per observeStates call, outside the create block. Helpers and nested
        // subscriptions add to it, and doOnDispose clears them all.
        val disposable = CompositeDisposable()
        return Single.create<AppointmentStep> { emitter ->

                when(previous) {
                    null -> {

                        // Select profile.
                        selectProfile(emitter, appointmentData, summary, disposable)
                    }

                    // profileId must be set before this step. The !! throws inside the create
                    // block, so Single.create delivers a NullPointerException to the subscriber as
                    // an error.
                    AppointmentStep.PROFILE_SELECTOR -> {

                        // Check that appointments are available for the profile and that its package is enabled.
                        appointmentAvailabilityUseCase.getAvailability(appointmentData.profileId!!)
                                .subscribe({ response ->

                                    val isAvailableModel = response.isAvailable
                                    val isPackageEnabled = response.isEnabled

                                    // Availability is checked before the package flag, so a
                                    // response that is both unavailable and disabled ends with
                                    // TERMINATE_NOT_AVAILABLE.
                                    when {

                                        // Appointments are not available.
                                        !isAvailableModel -> {
                                            emitter.onSuccess(AppointmentStep.TERMINATE_NOT_AVAILABLE)
                                        }

                                        // No enabled package.
                                        !isPackageEnabled -> {
                                            emitter.onSuccess(AppointmentStep.TERMINATE_DISABLED)
                                        }

                                        else -> {

                                            // check for profile consent.
                                            checkProfileConsent(emitter, appointmentData, summary, disposable)
                                        }
                                    }

                                }, {
                                    emitter.tryOnError(it)

                                }).addTo(disposable)
                    }

                    AppointmentStep.CONSENT_NEEDED -> {
                        // Consent is the only step before the doctor choice, so this transition is
                        // unconditional.
                        emitter.onSuccess(AppointmentStep.SPECIFIC_OR_ANY_DOCTOR)
                    }

                    AppointmentStep.SPECIFIC_OR_ANY_DOCTOR -> {

                        // Without reason text in the summary, the specialties are fetched.
                        // Example: a list with one entry X sets typeIdentifier to X.identifier and
                        // skips the specialty screen. A list with zero or several entries stops at
                        // DOCTOR_SPECIALTY.
                        if (summary?.reasonText.isNullOrEmpty()) {
                            appointmentInteractor.getDoctorSpecialties(appointmentData.profileId!!)
                                    .subscribe(
                                            { doctorPreList ->
                                                if (doctorPreList.size == 1) {
                                                    // Only one specialist automatically choosen.
                                                    appointmentData.doctor.typeIdentifier = doctorPreList[0].identifier

                                                    observeStates(AppointmentStep.DOCTOR_SPECIALTY, appointmentData, summary).subscribe({ step ->
                                                        emitter.onSuccess(step)
                                                    }, {
                                                        emitter.tryOnError(it)
                                                    }).addTo(disposable)
                                                } else {
                                                    emitter.onSuccess(AppointmentStep.DOCTOR_SPECIALTY)
                                                }
                                            },
                                            {
                                                emitter.tryOnError(it)
                                            }).addTo(disposable)
                        } else {

                            // Take the value given by the summary.
                            appointmentData.doctor.typeIdentifier = summary?.reasonText

                            observeStates(AppointmentStep.DOCTOR_SPECIALTY, appointmentData, summary).subscribe({ step ->
                                emitter.onSuccess(step)
                            }, {
                                emitter.tryOnError(it)
                            }).addTo(disposable)
                        }
                    }

                    AppointmentStep.DOCTOR_SPECIALTY -> {
                        // Go on with the data step for any or a specific doctor.
                        if (appointmentData.doctor.selection == "any") {
                            emitter.onSuccess(AppointmentStep.ANY_DOCTOR_DATA)
                        } else {
                            emitter.onSuccess(AppointmentStep.SPECIFIC_DOCTOR_DATA)
                        }
                    }

                    AppointmentStep.REASON_FOR_VISIT -> {

                        // In the main flow the step re-emits itself, so the caller stays on it;
                        // PREFERRED_TIME and EXTRA_INFO follow the same pattern.
                        if(isMainFlow) {
                            emitter.onSuccess(AppointmentStep.REASON_FOR_VISIT)
                        } else {
                            // The profile whose id matches appointmentData.profileId is looked up.
                            // If none matches, firstElement completes empty, neither callback
                            // runs, and the returned Single emits nothing.
                            profileInteractor.getProfiles(false).
                                    flatMapIterable{v:List<Profile> -> v}.filter { it.id == appointmentData.profileId}.
                                    firstElement().
                                    subscribe({ profile ->

                                        if (isPcpOptInNeeded(profile, summary)) {
                                            // Specialists need a primary doctor confirmation.
                                            appointmentInteractor.getSpecialty(profile.id, appointmentData.doctor.typeIdentifier!!).subscribe({ specialty ->
                                                emitter.onSuccess(if (specialty.isSpecialist) AppointmentStep.PRIMARY_DOCTOR_CONFIRMATION else AppointmentStep.PREFERRED_TIME)
                                            }, {
                                                emitter.tryOnError(it)
                                            })
                                                    .addTo(disposable)
                                        } else {
                                            // Without a required opt-in, or with the primary
                                            // doctor principle already followed, there is no
                                            // specialty lookup at all.
                                            emitter.onSuccess(AppointmentStep.PREFERRED_TIME)
                                        }
                                    }, {
                                        emitter.tryOnError(it)

                                    }).
                                    addTo(disposable)
                        }
                    }



                    AppointmentStep.EXTRA_INFO -> {
                        if (isMainFlow) {
                            emitter.onSuccess(AppointmentStep.EXTRA_INFO)
                        } else {
                            emitter.onSuccess(AppointmentStep.SUMMARY)
                        }
                    }

                    // Outside the main flow the order is PREFERRED_TIME, then EXTRA_INFO, then
                    // SUMMARY, then FINISHED, then TERMINATE_NORMAL.
                    AppointmentStep.PREFERRED_TIME -> {
                        if (isMainFlow) {
                            emitter.onSuccess(AppointmentStep.PREFERRED_TIME)
                        } else {
                            emitter.onSuccess(AppointmentStep.EXTRA_INFO)
                        }
                    }

                    // Confirmation leads to PREFERRED_TIME whatever isMainFlow is.
                    AppointmentStep.PRIMARY_DOCTOR_CONFIRMATION -> {
                        emitter.onSuccess(AppointmentStep.PREFERRED_TIME)
                    }

                    AppointmentStep.SUMMARY -> {
                        emitter.onSuccess(AppointmentStep.FINISHED)
                    }

                    AppointmentStep.SPECIFIC_DOCTOR_DATA,
                    AppointmentStep.ANY_DOCTOR_DATA -> {
                        // A specialtyIdentifier from the summary (the link's reason id) is stored as the reason,
                        // and the reason screen is skipped.
                        if (summary?.specialtyIdentifier.isNullOrEmpty()) {
                            emitter.onSuccess(AppointmentStep.REASON_FOR_VISIT)
                        } else {
                            appointmentData.appointmentReasonIdentifier = summary?.specialtyIdentifier
                            // Recursive calls omit isMainFlow, so the nested call always takes the
                            // non-main branch. From REASON_FOR_VISIT this means the PCP opt-in and
                            // specialty check runs right away.
                            observeStates(AppointmentStep.REASON_FOR_VISIT, appointmentData, summary).subscribe({ step ->
                                emitter.onSuccess(step)
                            }, {
                                emitter.tryOnError(it)
                            }).addTo(disposable)
                        }
                    }

                    AppointmentStep.FINISHED -> {
                       // FINISHED is reached only after SUMMARY and maps to the normal termination
                       // step.
                       emitter.onSuccess(AppointmentStep.TERMINATE_NORMAL)
                    }
                    // The terminal, loading and error steps are never passed in as completed steps.
                    else -> {}
                }

        }.doOnDispose {
            disposable.dispose()
        }.compose(schedulers.applySingle())
    }
}
