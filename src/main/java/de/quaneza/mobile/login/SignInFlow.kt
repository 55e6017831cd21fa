package de.quaneza.mobile.login

import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.auth.ProfileIdStore
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.pin2.PinStore
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The steps of signing in that SignInController shows: the start screen, the one-time code after
 * the credentials were accepted, choosing and repeating a PIN, and the end states (signed in with
 * an account, or on this device only as freemium). Each step is emitted on [transitions].
 */
class SignInFlow(
    private val authInteractor: AuthInteractor,
    private val sessionProvider: ProfileIdStore,
    private val pinStore: PinStore
) : LegacyView {

    enum class SignInState {
        START,
        LOGGED_IN_AS_FREEMIUM,
        LOGIN_OTP,
        LOGIN_PIN,
        LOGIN_PIN_CONFIRMATION,
        LOGGED_IN_AS_USER
    }

    /**
     * email and password are set for LOGIN_OTP only, pin for LOGIN_PIN_CONFIRMATION only.
     */
    class Step(
        val state: SignInState,
        val email: String? = null,
        val password: String? = null,
        val pin: String? = null
    )

    private var current: SignInState = SignInState.START
    private val stepSubject = PublishSubject.create<Step>()

    /**
     * Does not replay: a step emitted while nobody subscribes is lost.
     */
    val transitions: Observable<Step>
        get() = stepSubject

    fun start(state: SignInState) {
        emit(Step(state))
    }

    /**
     * Signs in on this device only (freemium): whatever account was signed in is signed out and
     * its profile selection dropped, then the login state is set without an access token.
     */
    fun logoutToFreemium() {
        authInteractor.logout()
        sessionProvider.clear()
        authInteractor.markLoggedIn()
        emit(Step(SignInState.LOGGED_IN_AS_FREEMIUM))
    }

    /**
     * The credentials were accepted and the server sent a one-time code; they are kept for
     * sending the code again.
     */
    fun loginWithEmail(email: String, password: String) {
        emit(Step(SignInState.LOGIN_OTP, email = email, password = password))
    }

    /**
     * After the one-time code was verified (the tokens are stored): the account counts as signed
     * in, the previous user's profile selection is dropped, and a PIN is chosen unless one is set.
     */
    fun continueAfterPinCheck() {
        sessionProvider.clear()
        authInteractor.markLoggedIn()
        if (pinStore.hasPin()) {
            emit(Step(SignInState.LOGGED_IN_AS_USER))
        } else {
            emit(Step(SignInState.LOGIN_PIN))
        }
    }

    /**
     * The first entry of a new PIN, to be repeated.
     */
    fun confirmPin(pin: String) {
        emit(Step(SignInState.LOGIN_PIN_CONFIRMATION, pin = pin))
    }

    /**
     * The PIN was entered twice alike: it is stored and counts as entered for this session.
     */
    fun loginWithPin(pin: String) {
        pinStore.setPin(pin)
        pinStore.setValidated(true)
        emit(Step(SignInState.LOGGED_IN_AS_USER))
    }

    private fun emit(step: Step) {
        current = step.state
        stepSubject.onNext(step)
    }

    override fun getState(): Any? = current

    override fun setState(state: Any?) {
        if (state is SignInState) {
            current = state
        }
    }

    override fun refresh() {}
}
