package de.quaneza.mobile.data.appointment

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.profile.ConsentChangeUseCase
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

/**
 * A simple view-model class which handles consent check.
 */
@Scoped.ClassOnly
class AppointmentConsentViewModel : ViewModel {

    /**
     * The default lets new subscribers receive a state immediately.
     */
    private val stateSubject = BehaviorSubject.createDefault<ConsentState>(ConsentState.Initial)

    private val eventSubject = PublishSubject.create<ConsentEvent>()

    private val consentChangeUseCase: ConsentChangeUseCase

    private val profileUseCase: ProfileFetcher

    private var consentSubscription: Disposable? = null

    private var profileSubscription: Disposable? = null

    internal val state: Observable<ConsentState>
        get() = stateSubject

    internal val events: Observable<ConsentEvent>
        get() = eventSubject

    constructor(profileUseCase: ProfileFetcher,
                consentChangeUseCase: ConsentChangeUseCase) : super() {
        this.profileUseCase = profileUseCase
        this.consentChangeUseCase = consentChangeUseCase
    }

    /**
     * Disposing both stops callbacks from emitting after the view-model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        consentSubscription?.dispose()
        profileSubscription?.dispose()
    }

    /**
     * Emits the consent denied event to retry the consent flow.
     */
    fun retry() {
        // Reuses the denial event, so observers restart the consent flow as they would after a
        // refusal.
        eventSubject.onNext(ConsentEvent.ConsentDenied)
    }

    /**
     * Emits the reset state.
     */
    fun reset() {
        stateSubject.onNext(ConsentState.Reset)
    }

    /**
     * Changes the third party consent to enabled.
     */
    fun checkConsentEnabled() {
        checkConsent(true)
    }

    /**
     * Changes the third party consent to disabled.
     */
    fun checkConsentDisabled() {
        checkConsent(false)
    }

    /**
     * Changes the third party consent to [productValue] and emits the result.
     */
    private fun checkConsent(productValue: Boolean) {
        // Only the latest change request may report back, so any earlier one is cancelled.
        consentSubscription?.dispose()
        // Loading is emitted on subscribe. A success or an empty completion only sends events and
        // leaves the state at Loading.
        consentSubscription = consentChangeUseCase
            .changeConsent("online_doctor_appointment_3rd_party", productValue)
            .doOnSubscribe { onConsentStarted() }
            .subscribe(this::onConsentResult,
                { throwable -> onConsentError(productValue, throwable) },
                this::onConsentCompleted)
    }

    /**
     * Loads the profile and emits whether the appointment consent is accepted.
     */
    fun loadProfileConsent() {
        profileSubscription?.dispose()
        profileSubscription = profileUseCase
            .fetchProfile(false)
            .subscribe(this::onProfileLoaded, this::onProfileError)
    }

    // region consent

    /**
     * On started consent, emits loading.
     */
    private fun onConsentStarted() {
        stateSubject.onNext(ConsentState.Loading)
    }

    /**
     * Emits result for consent API. Notifies consent accepted, and for denied.
     */
    private fun onConsentResult(isSuccess: Boolean) {
        if (isSuccess) {
            eventSubject.onNext(ConsentEvent.ConsentGranted)
        } else {
            eventSubject.onNext(ConsentEvent.ConsentDenied)
        }
    }

    /**
     * On consent error, emits an error-state.
     */
    private fun onConsentError(productValue: Boolean, throwable: Throwable) {
        // The error type tells the view which request failed: enabling gives ThirdPartyError,
        // disabling gives ConsentError.
        val errorState = if (productValue) {
            ConsentState.ThirdPartyError(throwable)
        } else {
            ConsentState.ConsentError(throwable)
        }
        stateSubject.onNext(errorState)
    }

    /**
     * On completed consent, emits the denied event.
     */
    private fun onConsentCompleted() {
        // Completion without a result is treated as a denial.
        eventSubject.onNext(ConsentEvent.ConsentDenied)
    }

    // endregion

    // region profile

    /**
     * Emits the accepted or declined state for the loaded profile.
     */
    private fun onProfileLoaded(profile: Profile) {
        // Only ACCEPTED maps to Accepted. Every other consent value yields Declined.
        val consentState = if (profile.appointmentConsentOld == Profile.Consent.ACCEPTED)
            ConsentState.Accepted
        else
            ConsentState.Declined
        stateSubject.onNext(consentState)
    }

    /**
     * Notifies possible error loading profile.
     */
    private fun onProfileError(throwable: Throwable) {
        stateSubject.onNext(ConsentState.ProfileError(throwable))
    }

    // endregion

    sealed class ConsentState {

        // region start

        // initial state
        object Initial : ConsentState()

        // consent accepted
        object Accepted : ConsentState()

        // reset state
        object Reset : ConsentState()

        // consent declined
        object Declined : ConsentState()

        // loading
        object Loading : ConsentState()

        // endregion

        // region error

        sealed class ErrorState(val throwable: Throwable) : ConsentState()

        /**
         * The internal constructors keep creation of these errors inside this module.
         */
        class ProfileError internal constructor(throwable: Throwable) : ErrorState(throwable)

        class ThirdPartyError internal constructor(throwable: Throwable) : ErrorState(throwable)

        class ConsentError internal constructor(throwable: Throwable) : ErrorState(throwable)

        // endregion
    }

    sealed class ConsentEvent {

        // consent denied
        object ConsentDenied : ConsentEvent()

        // consent granted
        object ConsentGranted : ConsentEvent()
    }
}
