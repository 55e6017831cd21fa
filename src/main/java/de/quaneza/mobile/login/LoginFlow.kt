/*
 * Drives a login followed by one-time-password verification, publishing progress as State values
 * and the end of verification as a Transition. login and verifyOtp each subscribe to an auth
 * interactor call, set a busy state on subscription and a result state when it ends. Their
 * subscriptions are collected so that refresh can cancel them.
 */
package de.quaneza.mobile.login

import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class LoginFlow(
    private val userName: String,
    private val password: String,
    private val authInteractor: AuthInteractor
) : LegacyView {

    /**
     * Starts at Initial and replays the latest state to each new subscriber.
     */
    private val state = BehaviorSubject.createDefault<State>(State.Initial)
    /**
     * Emits only to observers that are subscribed at the moment of emission.
     */
    private val transitions = PublishSubject.create<Transition>()
    private val disposables = io.reactivex.disposables.CompositeDisposable()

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

    var viewState: Any?
        get() = this.onStart()
        set(value) {}

    override fun getState(): Observable<State> = state

    fun getTransitions(): Observable<Transition> = transitions

    /**
     * Moves state to LoadingState on subscribe, back to Initial on success, or to ErrorState on
     * failure.
     */
    fun login() {
        val subscription = authInteractor
            .login(userName, password)
            .doOnSubscribe { disposable -> onLoginStarted(disposable) }
            .subscribe({ onLoginComplete() }, { error -> onLoginError(error) })
        subscription.addTo(disposables)
    }

    /**
     * Shows VerifyingState while running. Success leaves the state unchanged and emits
     * OtpVerified, and failure sets FailedState.
     */
    fun verifyOtp(otp: String) {
        val subscription = authInteractor
            .verifyOtp(otp)
            .doOnSubscribe { disposable -> onOtpStarted(disposable) }
            .subscribe({ onOtpComplete() }, { error -> onOtpError(error) })
        subscription.addTo(disposables)
    }

    private fun onLoginStarted(disposable: Disposable?) {
        state.onNext(State.LoadingState)
    }

    private fun onLoginComplete() {
        state.onNext(State.Initial)
    }

    private fun onLoginError(error: Throwable) {
        state.onNext(State.ErrorState)
    }

    private fun onOtpStarted(disposable: Disposable?) {
        state.onNext(State.VerifyingState)
    }

    private fun onOtpComplete() {
        transitions.onNext(Transition.OtpVerified)
    }

    private fun onOtpError(error: Throwable) {
        state.onNext(State.FailedState)
    }

    override fun setState(state: Any?) {
    }

    fun onStart() {
    }

    override fun refresh() {
        // clear, unlike dispose, cancels running calls but still lets later subscriptions be
        // added.
        disposables.clear()
    }
}
