/*
 * Drives a document scan flow by emitting ScanStep transitions. startScan, from INITIAL only,
 * watches the onboarding status and either shows ONBOARD or loads the profile, which leads to
 * SCAN_DOCUMENT with the profile id and opt-in flag. sendEvent builds each transition from
 * lastEmitted, so any field not passed carries over from the previous step. Onboarding and profile
 * loading share one scanDisposable, so starting one cancels the other. The other overridden steps
 * throw IllegalStateException.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.disposables.Disposable

internal class DocumentScanFlowPresenter(
    private val profilesUseCase: ProfileFetcher,
    private val onboardUseCase: DocumentProcessingStatus
) : ScanViewModel() {

    private var scanDisposable: Disposable? = null

    /**
     * Only stops pending onboarding or profile work; no new state or transition is emitted.
     */
    override fun refresh() {

        scanDisposable?.dispose()
    }

    override fun startScan() {

        // Repeated calls after the flow has moved past INITIAL do nothing.
        if (lastEmitted.state != ScanStep.INITIAL) return

        observeOnboarding()
    }

    override fun cancelScan() {

        throw IllegalStateException()
    }

    private fun cancelScanFlow() {

        sendEvent(ScanStep.CANCEL_SCAN_FLOW)
    }

    /**
     * Reloads the profile, which emits SCAN_DOCUMENT again with a fresh opt-in flag.
     */
    override fun confirmPcp() {

        loadProfile()
    }

    override fun setPcpConfirmed(isConfirmed: Boolean) {

        throw IllegalStateException("Shouldn't be called.")
    }

    override fun setTransferConsent(isConfirmed: Boolean) {

        throw IllegalStateException()
    }

    override fun uploadDocument() {

        throw IllegalStateException()
    }

    override fun showOpenTodos() {

        throw IllegalStateException()
    }

    /**
     * With no stored profile id, the chosen profile starts scanning with its own opt-in flag. Once
     * an id exists, it emits CHANGE_PROFILE, and the opt-in flag carries over from lastEmitted.
     */
    override fun selectProfile(profile: Profile) {

        stateSubject.onNext(State.Success(profile.firstName))

        if (!hasProfileId()) {
            sendEvent(ScanStep.SCAN_DOCUMENT, profile.id, profile.isPcpOptinRequired())
        } else {
            sendEvent(ScanStep.CHANGE_PROFILE, profile.id)
        }
    }

    override fun updateProgress(progress: Int, recommendations: Int) {

        // A progress of 0 cancels the flow. Any other value, negatives included, emits UPLOAD;
        // updateProgress(40, 3) sends AdditionalScanInfo(3) and drops the 40.
        if (progress == 0) cancelScanFlow() else sendEvent(
            ScanStep.UPLOAD,
            additionalScanInfo = AdditionalScanInfo(recommendations)
        )
    }

    override fun setIban(iban: String?) {

        throw IllegalStateException()
    }

    override fun showError() {

        throw IllegalStateException()
    }

    override fun terminateFlow() {

        throw IllegalStateException()
    }

    private fun observeOnboarding() {

        scanDisposable?.dispose()

        // Every emission is handled, so true and then a later false gives ONBOARD and then
        // loadProfile. Errors are only logged and emit no step.
        scanDisposable = onboardUseCase.observeBusy().subscribe(
            { shouldShowOnboarding ->
                if (shouldShowOnboarding) {
                    sendEvent(ScanStep.ONBOARD)
                } else {
                    loadProfile()
                }
            }, DebugLog::logException
        )
    }

    private fun loadProfile() {

        // This also ends the onboarding subscription that may have called this method; the new
        // subscription then takes its place.
        scanDisposable?.dispose()

        scanDisposable =
            profilesUseCase.fetchProfile()
                .doOnSubscribe {
                    // Unset while loading and Success(null) on success. An error is only logged,
                    // so the state stays Unset.
                    stateSubject.onNext(State.Unset)
                }
                .subscribe(
                    { profile ->
                        stateSubject.onNext(State.Success(null))
                        sendEvent(
                            ScanStep.SCAN_DOCUMENT,
                            profile.id,
                            profile.isPcpOptinRequired()
                        )
                    },
                    DebugLog::logException
                )
    }

    private fun sendEvent(
        event: ScanStep,
        profileId: String = lastEmitted.profileId,
        pcpOptinRequired: Boolean = lastEmitted.isPcpOptinRequired,
        uploadDescriptor: UploadDescriptor = lastEmitted.uploadDescriptor,
        additionalScanInfo: AdditionalScanInfo = lastEmitted.additionalScanInfo
    ) {
        // lastEmitted is updated before onNext, so subscribers that read it see the new
        // transition.
        lastEmitted = TransitionResult(
            event,
            profileId,
            pcpOptinRequired,
            uploadDescriptor = uploadDescriptor,
            additionalScanInfo = additionalScanInfo
        )

        transitionSubject.onNext(lastEmitted)
    }

    private fun hasProfileId(): Boolean {

        // An empty or whitespace-only id counts as no profile.
        return !lastEmitted.profileId.isBlank()
    }
}
