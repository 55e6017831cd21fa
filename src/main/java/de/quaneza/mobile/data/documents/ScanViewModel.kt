package de.quaneza.mobile.data.documents

import androidx.annotation.CallSuper
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

/**
 * This class declares commands sent to the Scan View Model, as well as Scan Flow states
 * in which commands are sent.
 */
abstract class ScanViewModel : LegacyView {
    // region States
    protected val stateSubject: BehaviorSubject<State> = BehaviorSubject.createDefault(State.Initial)
    /**
     * Backed by a BehaviorSubject, so each new subscriber immediately gets the latest state, which
     * is Initial until another is pushed.
     */
    val stateStream: Observable<State>
        get() = stateSubject

    /**
     * The immutable states object for the ScanViewModel.
     */
    sealed class State(open val profileName: String?) {
        object Initial : State(null)
        object Unset : State(null)
        class Pending(override val profileName: String?) : State(profileName)
        /**
         * Success compares by profile name; Pending, a plain class, compares by identity.
         */
        data class Success(override val profileName: String?) : State(profileName)
    }
    // endregion

    // region Commands
    protected val transitionSubject: PublishSubject<TransitionResult> = PublishSubject.create()
    /**
     * Backed by a PublishSubject, so transitions emitted before subscribing are not replayed.
     */
    val transitionStream: Observable<TransitionResult>
        get() = transitionSubject

    /**
     * Represents the command output object.
     * @property state - Represents the next scan step.
     * @property uploadDescriptor - Provides the meta information of the uploaded document.
     */
    data class TransitionResult(
        val state: ScanStep,
        val profileId: String,
        val isPcpOptinRequired: Boolean,
        val uploadDescriptor: UploadDescriptor,
        val todoId: String? = null,
        val additionalScanInfo: AdditionalScanInfo
    ) : Serializable

    /**
     * Represents the transition states of the scan flow.
     */
    enum class ScanStep {
        INITIAL,
        ONBOARD,
        PICK_PROFILE,
        CHANGE_PROFILE,
        IBAN_MISSING,
        ERROR_UPLOAD_DISABLED,
        SHOW_OPEN_TODOS_OPTION,
        TERMINATE_SCAN_FLOW,
        CONFIRM_PCP,
        CONFIRM_TRANSFER_CONSENT,
        SCAN_DOCUMENT,
        UPLOAD,
        CANCEL_SCAN_FLOW,
        TERMINATE_SCAN_FLOW_OPEN_TODOS
    }

    /**
     * Describes the meta information of the upload attempt.
     */
    data class UploadDescriptor(
        val pcpConfirmed: Boolean = false,
        val paymentExtractionConfirmed: Boolean? = null
    ) : Serializable

    /**
     * Describes additional meta information gathered during the scan.
     */
    data class AdditionalScanInfo(
        val numberOfRecommendations: Int = 0
    ) : Serializable
    // endregion

    // region Flow Control Methods
    abstract fun setPcpConfirmed(pcpConfirmed: Boolean)
    abstract fun setTransferConsent(transferConsent: Boolean)
    abstract fun selectProfile(profile: Profile)
    abstract fun updateProgress(currentScanStep: Int, maxScanSteps: Int)
    abstract fun setIban(iban: String?)
    abstract fun showOpenTodos()
    abstract fun showError()
    abstract fun terminateFlow()
    abstract fun startScan()
    abstract fun uploadDocument()
    abstract fun cancelScan()
    abstract fun confirmPcp()
    // endregion

    // region Saved state
    private companion object Keys {
        const val LAST_EMITTED_KEY = "last_emitted"
        const val STATE_PROFILE_NAME_KEY = "state_profile_name"
    }

    /**
     * Placeholder with an empty profile id until it is reassigned or restored by setState.
     */
    protected var lastEmitted: TransitionResult = TransitionResult(
        ScanStep.INITIAL,
        "",
        false,
        UploadDescriptor(),
        null,
        AdditionalScanInfo()
    )

    /**
     * Profile name is null while the current state is Initial or Unset.
     */
    @CallSuper
    override fun getState(): Any? = mapOf(
        Keys.LAST_EMITTED_KEY to lastEmitted,
        Keys.STATE_PROFILE_NAME_KEY to stateSubject.value?.profileName
    )
    @CallSuper
    override fun setState(state: Any?) {
        // Anything other than a map is ignored and leaves the current state untouched.
        if (state !is Map<*, *>) return
        // The map must hold a TransitionResult under this key; a missing or null entry makes the
        // cast throw.
        lastEmitted = state[Keys.LAST_EMITTED_KEY] as TransitionResult
        // Whatever the saved state was, restoring always emits Success with the saved profile
        // name.
        val profileName = state[Keys.STATE_PROFILE_NAME_KEY] as String?
        stateSubject.onNext(State.Success(profileName))
    }
    // endregion
}
