/*
 * Holds the health-data consent screen state in a BehaviorSubject and drives it from profile
 * loading and a participation signup call. Every change goes through emitState, which builds a new
 * ConsentState from the current one and replaces only the fields it is given. load and startSignup
 * share one subscription slot, so starting either cancels whatever the other left running. A
 * finished signup is reported once on a separate transition stream, not as a state.
 */
package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.data.profile.HealthXStatus
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable
import java.io.Serializable

internal class ConsentViewModel(private val interactor: ProfileRepository) : LegacyView {

    /**
     * Starts at INITIAL with consent MISSING and all flags false; as a BehaviorSubject it hands
     * the latest state to each new observer at once.
     */
    private val stateSubject = BehaviorSubject.createDefault<ConsentState>(ConsentState(ConsentStatus.INITIAL))
    /**
     * Carries one-off navigation events; a PublishSubject does not replay, so a transition sent
     * before anyone subscribes is lost.
     */
    private val transitionSubject = PublishSubject.create<ConsentTransition>()
    /**
     * Holds the one running request; load, startSignup and refresh dispose it first, so a late
     * result of an older call cannot overwrite newer state.
     */
    private var disposable: Disposable? = null

    /**
     * Each omitted argument defaults to the matching field of the current state, so
     * emitState(ConsentStatus.ERROR_DATA) keeps consent, optedIn, shareData and complete
     * unchanged.
     */
    private fun emitState(status: ConsentStatus = stateSubject.requireValue().state,
                          consent: Profile.Consent = stateSubject.requireValue().consent,
                          optedIn: Boolean = stateSubject.requireValue().optedIn,
                          shareData: Boolean = stateSubject.requireValue().shareData,
                          complete: Boolean = stateSubject.requireValue().complete) {
        stateSubject.onNext(ConsentState(status, consent, optedIn, shareData, complete))
    }

    /**
     * True only when both are set: (true, true) gives true, while (true, false) or (false, true)
     * gives false.
     */
    private fun combineFlags(optedIn: Boolean, shareData: Boolean): Boolean {
        if (optedIn && shareData) {
            return true
        }
        return false
    }

    /**
     * Sets SUCCESS and the loaded consent value, leaving the user's optedIn, shareData and
     * complete choices as they were.
     */
    private fun handleConsent(e: HealthXStatus) {
        emitState(
                ConsentStatus.SUCCESS,
                e.healthXParticipationConsent
        )
    }

    private fun extractHealthXData(profile: Profile) = profile.healthXData

    private fun onConsentLoaded(healthXProfileData: HealthXStatus) {
        handleConsent(healthXProfileData)
    }

    /**
     * The other fields keep their earlier values, so the screen still has its last consent and
     * flags while showing ERROR_DATA.
     */
    private fun onConsentError(e: Throwable) {
        logException(e)
        emitState(ConsentStatus.ERROR_DATA)
    }

    private fun onSignupComplete() {
        // Runs before the transition is emitted, so a listener that reloads profiles on SIGNUP
        // finds the cache already invalidated.
        interactor.invalidateCache()
        // No state is emitted on success, so the status stays LOADING as set by startSignup.
        transitionSubject.onNext(ConsentTransition.SIGNUP)
    }

    private fun onSignupError(e: Throwable) {
        // Only the status changes; consent and the flags keep their values.
        emitState(ConsentStatus.ERROR_CONSENT)
    }

    override fun refresh() {
        disposable?.dispose()
    }

    override fun getState(): Any? {
        return stateSubject.getValue()
    }

    override fun setState(state: Any?) {
        // Anything that is not a ConsentState is ignored and the current state stays.
        if (state !is ConsentState) return
        stateSubject.onNext(state)
    }

    fun observeState(): Observable<ConsentState> {
        return stateSubject
    }

    fun observeTransitions(): Observable<ConsentTransition> {
        return transitionSubject
    }

    fun load(forceFetch: Boolean) {
        disposable?.dispose()
        // an already shown loading state is not emitted again
        if (stateSubject.getValue()?.state != ConsentStatus.LOADING) {
            emitState(ConsentStatus.LOADING)
        }
        // take(1) ends the subscription after the first profile emission, so later profile updates
        // reach this screen only when load is called again.
        disposable = interactor.observeProfiles(forceFetch)
                .take(1)
                .map { extractHealthXData(it) }
                .subscribe({ onConsentLoaded(it) }, { onConsentError(it) })
    }

    fun setShareData(shareData: Boolean) {
        // complete is recomputed from the new shareData and the current optedIn; for example,
        // optedIn true with shareData true gives complete true.
        emitState(shareData = shareData, complete = combineFlags(stateSubject.requireValue().optedIn, shareData))
    }

    fun startSignup() {
        disposable?.dispose()
        // Unlike load, LOADING is emitted here even when it is already the status.
        emitState(ConsentStatus.LOADING)
        // Success goes to onSignupComplete and failure to onSignupError.
        disposable = interactor.updateHealthXParticipation(true)
                .subscribe({ onSignupComplete() }, { onSignupError(it) })
    }

    fun setOptedIn(optedIn: Boolean) {
        // Same as setShareData with the roles swapped: the new optedIn is combined with the
        // current shareData.
        emitState(optedIn = optedIn, complete = combineFlags(optedIn, stateSubject.requireValue().shareData))
    }

    /**
     * Snapshot with read-only fields; emitState builds a new instance for every change.
     */
    internal class ConsentState(val state: ConsentStatus,
                                val consent: Profile.Consent = Profile.Consent.MISSING,
                                val optedIn: Boolean = false,
                                val shareData: Boolean = false,
                                val complete: Boolean = false) : Serializable

    internal enum class ConsentStatus {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR_DATA,
        ERROR_CONSENT
    }

    internal enum class ConsentCompletion {
        UNKNOWN,
        COMPLETE,
        PARTIAL
    }

    internal enum class ConsentTransition {
        SIGNUP
    }
}
