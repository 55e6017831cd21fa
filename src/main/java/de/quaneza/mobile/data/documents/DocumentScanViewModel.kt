/*
 * Drives a document-scan flow as a state machine: each step is published as a TransitionResult on
 * the inherited transitionSubject, and the inherited stateSubject carries loading (Unset) and
 * Success(name) states for the UI. startScan, only from INITIAL, checks upload eligibility, then
 * loads profiles, picks one, loads its to-dos and checks onboarding before reaching SCAN_DOCUMENT.
 * After a scan, updateProgress leads to PCP confirmation or to the payment-availability check,
 * which ends in UPLOAD. lastEmitted is the single source of the current step, profile id, flags
 * and upload descriptor, and every step copies its unchanged fields forward from it.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.documents.payment.PaymentAvailabilityUseCase
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileListLoader
import de.quaneza.mobile.data.todos.ToDosUseCase
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.disposables.Disposable

class DocumentScanViewModel(
    private val profilesUseCase: ProfileListLoader,
    private val getTodosUseCase: ToDosUseCase,
    private val supportsScanUseCase: UploadEligibility,
    private val onboardUseCase: DocumentProcessingStatus,
    private val supportsPaymentFeatureUseCase: PaymentAvailabilityUseCase
) : ScanViewModel() {

    /**
     * Shared by the upload-eligibility, profile-load, onboarding and payment-check chains; each
     * disposes it before replacing it, so at most one of these runs at a time, and refresh
     * disposes whichever is active.
     */
    private var profileSubscription: Disposable? = null
    private var todosSubscription: Disposable? = null

    private fun cancelScanFlow() {
        emit(state = ScanStep.CANCEL_SCAN_FLOW)
    }

    private fun checkTransferSupport() {
        this.profileSubscription?.dispose()
        // The name is read before subscribing because doOnSubscribe pushes Unset straight away,
        // and reading the subject after that would lose it.
        val currentState = this.stateSubject.value
        val profileName = currentState?.profileName
        val profileId = this.lastEmitted.profileId
        this.profileSubscription = this.supportsPaymentFeatureUseCase.isPaymentAvailable(profileId)
            .doOnSubscribe { this.onSupportCheckStarted(it) }
            .subscribe(
                { this.onSupportChecked(profileName, it) },
                { this.onSupportCheckError(it) }
            )
    }

    private fun onSupportCheckStarted(disposable: Disposable) {
        this.stateSubject.onNext(State.Unset)
    }

    /**
     * Example: coming from SCAN_DOCUMENT with supports true, the step becomes
     * CONFIRM_TRANSFER_CONSENT; after setTransferConsent the step is still
     * CONFIRM_TRANSFER_CONSENT, so the repeated check moves on to UPLOAD.
     */
    private fun onSupportChecked(profileName: String?, supports: Boolean) {
        this.stateSubject.onNext(State.Success(profileName))
        if (supports) {
            // supports is always true here, so pcpConfirmed becomes true.
            val uploadDescriptor = this.lastEmitted.uploadDescriptor.copy(pcpConfirmed = supports)
            // Once the consent step has been answered, the flow moves on to UPLOAD.
            val nextStep = if (this.lastEmitted.state == ScanStep.CONFIRM_TRANSFER_CONSENT) ScanStep.UPLOAD else ScanStep.CONFIRM_TRANSFER_CONSENT
            this.emit(state = nextStep, uploadDescriptor = uploadDescriptor)
        } else {
            this.emit(state = ScanStep.UPLOAD)
        }
    }

    /**
     * A failed check is logged and still moves to UPLOAD, with the upload descriptor left
     * unchanged.
     */
    private fun onSupportCheckError(e: Throwable) {
        DebugLog.logException(e)
        this.emit(state = ScanStep.UPLOAD)
    }

    private fun checkOnboarding() {
        this.profileSubscription?.dispose()
        this.profileSubscription = this.onboardUseCase.observeBusy()
            .subscribe({ this.onOnboardingChecked(it) }, { DebugLog.logException(it) })
    }

    /**
     * false leads to confirmPcp, which emits SCAN_DOCUMENT, so the scan starts without an
     * onboarding step.
     */
    private fun onOnboardingChecked(shouldShowOnboarding: Boolean) {
        when {
            shouldShowOnboarding -> emit(state = ScanStep.ONBOARD)
            else -> confirmPcp()
        }
    }

    /**
     * The flag is set by selectProfile from the chosen profile. When it is true,
     * paymentExtractionConfirmed is reset to false before CONFIRM_PCP; otherwise the flow goes
     * straight to the payment check.
     */
    private fun checkPcpOrTransfer() {
        when {
            this.lastEmitted.isPcpOptinRequired -> {
                val uploadDescriptor = this.lastEmitted.uploadDescriptor.copy(paymentExtractionConfirmed = false)
                emit(state = ScanStep.CONFIRM_PCP, uploadDescriptor = uploadDescriptor)
            }
            else -> this.checkTransferSupport()
        }
    }

    private fun loadProfiles(skipIbanCheck: Boolean) {
        this.profileSubscription?.dispose()
        this.profileSubscription = this.profilesUseCase.loadProfiles()
            .doOnSubscribe { this.onProfilesLoadStarted(it) }
            .subscribe(
                { this.onProfilesLoaded(skipIbanCheck, it) },
                { DebugLog.logException(it) }
            )
    }

    private fun onProfilesLoadStarted(disposable: Disposable) {
        this.stateSubject.onNext(State.Unset)
    }

    private fun onProfilesLoaded(skipIbanCheck: Boolean, profiles: List<Profile>) {
        this.stateSubject.onNext(State.Success(null))

        when {
            // The IBAN check comes before the profile count, so a primary profile without an IBAN
            // blocks the flow even when several profiles exist.
            !skipIbanCheck && this.hasProfileWithoutIban(profiles) -> emit(state = ScanStep.IBAN_MISSING)
            profiles.size > 1 -> emit(state = ScanStep.PICK_PROFILE)
            else -> selectProfile(profiles.first())
        }
    }

    /**
     * Only primary profiles are checked; a null bank account or a null or empty IBAN both count as
     * missing.
     */
    private fun hasProfileWithoutIban(profiles: List<Profile>): Boolean =
        profiles.any { it.isPrimary && it.bankAccount?.iban.isNullOrEmpty() }

    private fun loadTodos(profile: Profile) {
        this.todosSubscription?.dispose()
        this.todosSubscription = this.getTodosUseCase
            .getToDos(profileId = profile.id)
            .subscribe({ this.onTodosLoaded(it) }, { this.onTodosError(it) })
    }

    /**
     * Both an empty list and a failed load (through onTodosError) end in showError, which runs the
     * onboarding check.
     */
    private fun onTodosLoaded(todos: List<*>) {
        when {
            todos.isNotEmpty() -> emit(state = ScanStep.SHOW_OPEN_TODOS_OPTION)
            else -> showError()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTodosError(e: Throwable) {
        this.showError()
    }

    private fun dispatch(
        state: ScanStep = this.lastEmitted.state,
        profileId: String = this.lastEmitted.profileId,
        pcpOptinRequired: Boolean = this.lastEmitted.isPcpOptinRequired,
        uploadDescriptor: UploadDescriptor = this.lastEmitted.uploadDescriptor,
        todoId: String? = null,
        additionalScanInfo: AdditionalScanInfo = this.lastEmitted.additionalScanInfo
    ) {
        this.lastEmitted =
                TransitionResult(state, profileId, pcpOptinRequired, uploadDescriptor, todoId, additionalScanInfo)
    }

    /**
     * Same defaults as dispatch, but the new TransitionResult is also pushed to transitionSubject,
     * so observers see every emitted step.
     */
    private fun emit(
        state: ScanStep,
        profileId: String = this.lastEmitted.profileId,
        pcpOptinRequired: Boolean = this.lastEmitted.isPcpOptinRequired,
        uploadDescriptor: UploadDescriptor = this.lastEmitted.uploadDescriptor,
        todoId: String? = null,
        additionalScanInfo: AdditionalScanInfo = this.lastEmitted.additionalScanInfo
    ) {
        this.dispatch(state, profileId, pcpOptinRequired, uploadDescriptor, todoId, additionalScanInfo)
        this.transitionSubject.onNext(this.lastEmitted)
    }

    private fun onUploadEnabled(state: UploadEligibility.UploadEligibilityState) {
        when {
            state.isAvailable && state.isEnabled -> loadProfiles(skipIbanCheck = false)
            else -> emit(state = ScanStep.ERROR_UPLOAD_DISABLED)
        }
    }

    /**
     * A blank or whitespace-only id counts as no profile.
     */
    private fun hasProfileId(): Boolean {
        return !this@DocumentScanViewModel.lastEmitted.profileId.isBlank()
    }

    override fun refresh() {
        this.profileSubscription?.dispose()
    }

    /**
     * Does nothing unless the flow is still at INITIAL, so repeated calls do not restart the
     * eligibility check.
     */
    override fun startScan() {
        when (this.lastEmitted.state) {
            ScanStep.INITIAL -> {
                this.profileSubscription?.dispose()
                this.profileSubscription = this.supportsScanUseCase.observeUploadAbility()
                    .subscribe({ this.onUploadEnabled(it) }, { DebugLog.logException(it) })
            }
            else -> {}
        }
    }

    override fun cancelScan() {
        this.loadProfiles(skipIbanCheck = false)
    }

    override fun confirmPcp() {
        emit(state = ScanStep.SCAN_DOCUMENT)
    }

    override fun setPcpConfirmed(pcpConfirmed: Boolean) {
        val uploadDescriptor = this.lastEmitted.uploadDescriptor.copy(pcpConfirmed = pcpConfirmed)
        emit(state = ScanStep.UPLOAD, uploadDescriptor = uploadDescriptor)
    }

    /**
     * Uses dispatch, not emit, so the step stays as it was (for example CONFIRM_TRANSFER_CONSENT),
     * and the following check reads it to decide on UPLOAD.
     */
    override fun setTransferConsent(consent: Boolean) {
        this.dispatch(uploadDescriptor = this.lastEmitted.uploadDescriptor.copy(paymentExtractionConfirmed = consent))
        this.checkTransferSupport()
    }

    override fun uploadDocument() {
        emit(state = ScanStep.PICK_PROFILE)
    }

    /**
     * Acts only when no profile id is set; with an id present, the call emits nothing.
     */
    override fun showOpenTodos() {
        when {
            !hasProfileId() -> emit(state = ScanStep.TERMINATE_SCAN_FLOW)
        }
    }

    /**
     * The id is stored before hasProfileId runs, so the check sees the newly selected profile; a
     * blank id leads to CHANGE_PROFILE instead of loading to-dos.
     */
    override fun selectProfile(profile: Profile) {
        this.dispatch(profileId = profile.id, pcpOptinRequired = profile.isPcpOptinRequired())
        this@DocumentScanViewModel.stateSubject.onNext(State.Success(profile.firstName))
        when {
            hasProfileId() -> loadTodos(profile)
            else -> emit(state = ScanStep.CHANGE_PROFILE, profileId = profile.id)
        }
    }

    /**
     * A result of 0 cancels the flow. Any other value, negative ones included, stores the
     * recommendation count in AdditionalScanInfo and continues to the PCP or payment step.
     */
    override fun updateProgress(result: Int, numberOfRecommendations: Int) {
        when {
            result == 0 -> cancelScanFlow()
            else -> {
                this.dispatch(additionalScanInfo = AdditionalScanInfo(numberOfRecommendations))
                this.checkPcpOrTransfer()
            }
        }
    }

    override fun setIban(todoId: String?) {
        emit(state = ScanStep.TERMINATE_SCAN_FLOW_OPEN_TODOS, todoId = todoId)
    }

    /**
     * Emits no error step itself; it runs the onboarding check, which ends in ONBOARD or
     * SCAN_DOCUMENT.
     */
    override fun showError() {
        checkOnboarding()
    }

    override fun terminateFlow() {
        emit(state = ScanStep.TERMINATE_SCAN_FLOW)
    }

}
