package de.quaneza.mobile.login

import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import k.c.b0
import k.c.f1.b_2
import k.c.f1.e_2
import k.c.u0.c_2

class LoginFlow(
    private val userName: String,
    private val password: String,
    private val authInteractor: AuthInteractor
) : LegacyView {

    /**
     * State starts at Initial; transitions carries one-off events and starts without a value.
     */
    private val state = b_2.r8<State>(State.Initial)
    private val transitions = e_2.q8<Transition>()
    private val disposables = k.c.u0.b_2()

    sealed class State {
        object Initial : State()
        object LoadingState : State()
        object ErrorState : State()
        object VerifyingState : State()
        object FailedState : State()
    }

    sealed class Transition {
        object OtpVerified : Transition()
    }

    /**
     * The getter calls onStart, which returns Unit, so it always yields Unit; assigned values are
     * discarded.
     */
    override var viewState: Any?
        get() = this.onStart()
        set(value) {}

    fun getState(): b0<State> = state

    fun getTransitions(): b0<Transition> = transitions

    fun login() {
        val d = authInteractor
            .login(userName, password)
            .Q { disposable -> onLoginStarted(disposable) }
            .K0({ onLoginComplete() }, { error -> onLoginError(error) })
        addTo(d, disposables)
    }

    fun verifyOtp(otp: String) {
        val d = authInteractor
            .verifyOtp(otp)
            .Q { disposable -> onOtpStarted(disposable) }
            .K0({ onOtpComplete() }, { error -> onOtpError(error) })
        addTo(d, disposables)
    }

    private fun onLoginStarted(disposable: c_2?) {
        state.o(State.LoadingState)
    }

    /**
     * A finished login returns to Initial, so observers of state cannot tell success from
     * not-yet-started.
     */
    private fun onLoginComplete() {
        state.o(State.Initial)
    }

    private fun onLoginError(error: Throwable) {
        state.o(State.ErrorState)
    }

    private fun onOtpStarted(disposable: c_2?) {
        state.o(State.VerifyingState)
    }

    /**
     * OTP success is reported only as a transition; state stays at VerifyingState.
     */
    private fun onOtpComplete() {
        transitions.o(Transition.OtpVerified)
    }

    private fun onOtpError(error: Throwable) {
        state.o(State.FailedState)
    }

    fun onStart() {
    }

    override fun refresh() {
        disposables.e()
    }
}
