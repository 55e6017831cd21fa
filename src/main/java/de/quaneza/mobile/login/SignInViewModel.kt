/*
 * Screen model for sign-in: it validates email and password, calls the auth interactor, and
 * reports progress on a state stream and navigation on a transition stream. validateEmail checks
 * the email alone and leads to password recovery. signInWithCredentials zips both checks, aborts
 * by throwing at the first invalid one, then logs in and on success emits SUCCESS and a transition
 * carrying the credentials. Errors map to server, network or generic sign-in states, while
 * validation failures keep the state they already set.
 */
package de.quaneza.mobile.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.util.logging.isNetworkUnavailable
import de.quaneza.mobile.data.util.logging.isServerError
import de.quaneza.mobile.data.util.Scoped.ClassOnly
import java.io.Serializable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.CompletableSource
import io.reactivex.disposables.Disposable

@ClassOnly
class SignInViewModel(
    private val authInteractor: AuthInteractor,
    private val emailUseCase: EmailValidationUseCase,
    private val passwordUseCase: PasswordValidationUseCase
) : ViewModel() {

    enum class State {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR_INVALID_EMAIL,
        ERROR_INVALID_PASSWORD,
        ERROR_SIGN_IN,
        ERROR_NETWORK,
        ERROR_SERVER
    }

    /**
     * Target screen of a navigation transition.
     */
    enum class NavigationTarget {
        FREEMIUM,
        LOGIN_CREDENTIALS,
        PASSWORD_RECOVERY
    }

    /**
     * Navigation event payload; email and password stay null unless the emitting call supplies
     * them.
     */
    class TransitionResult(val state: NavigationTarget, val email: String?, val password: String?) : Serializable

    /**
     * Latest email-only validation, replaced on each validateEmail call.
     */
    private var emailJob: Disposable? = null

    /**
     * Latest sign-in chain; its disposed flag keeps sign-ins from overlapping.
     */
    private var passwordJob: Disposable? = null

    /**
     * Starts at INITIAL and replays the latest state to new subscribers, while transitions below
     * reach only current subscribers.
     */
    private val state = BehaviorSubject.createDefault(State.INITIAL)
    private val transitions = PublishSubject.create<TransitionResult>()

    override fun onCleared() {
        super.onCleared()
        emailJob?.dispose()
        passwordJob?.dispose()
    }

    fun getState(): Observable<State> = state

    fun getTransitions(): Observable<TransitionResult> = transitions

    fun validateEmail(email: String) {
        emailJob?.dispose()
        val formattedEmail = email.trim()
        // If the email is accepted, the trimmed email rides on the PASSWORD_RECOVERY transition;
        // otherwise state becomes ERROR_INVALID_EMAIL.
        emailJob = emailUseCase.isValidEmail(formattedEmail)
            .subscribe { isValid -> onEmailValidated(formattedEmail, isValid) }
    }

    fun signInWithCredentials(email: String, password: String) {
        // LOADING is emitted even when the guard below then returns early.
        state.onNext(State.LOADING)
        // A previous sign-in job whose isDisposed() is false blocks a new attempt; with no job yet, sign-in
        // proceeds.
        val isSigningIn = passwordJob?.isDisposed()?.not() == true
        if (isSigningIn) return
        val formattedEmail = email.trim()
        // Each validation Single emits once, so zip pairs them into exactly one combined result.
        passwordJob = Observable.zip(
            emailUseCase.isValidEmail(formattedEmail).toObservable(),
            passwordUseCase.isValidPassword(password).toObservable(),
            { isEmailValid: Boolean, isPasswordValid: Boolean ->
                combineValidation(
                    isEmailValid,
                    isPasswordValid
                )
            }
        )
            .flatMapCompletable { signIn(formattedEmail, password, it) }
            .doFinally { onSignInDispose() }
            .subscribe({ onSignInSuccess(formattedEmail, password) }, { e -> onSignInError(e) })
    }

    fun navigateFreemium() {
        emitTransition(NavigationTarget.FREEMIUM)
    }

    /** Internal implementation */

    private fun onEmailValidated(email: String, isValid: Boolean) {
        if (isValid) {
            emitTransition(NavigationTarget.PASSWORD_RECOVERY, email)
        } else {
            state.onNext(State.ERROR_INVALID_EMAIL)
        }
    }

    // Throws to stop the sign-in; handleError ignores IllegalArgumentException.
    private fun combineValidation(isEmailValid: Boolean, isPasswordValid: Boolean) {
        // Email is checked first, so with both invalid only ERROR_INVALID_EMAIL is emitted.
        when {
            !isEmailValid -> {
                state.onNext(State.ERROR_INVALID_EMAIL)
                throw IllegalArgumentException()
            }
            !isPasswordValid -> {
                state.onNext(State.ERROR_INVALID_PASSWORD)
                throw IllegalArgumentException()
            }
        }
    }

    private fun signIn(email: String, password: String, authData: Unit): CompletableSource = authInteractor
        .login(email, password)

    private fun onSignInDispose() {
        passwordJob?.dispose()
    }

    private fun onSignInSuccess(email: String, password: String) {
        // SUCCESS comes before the transition, which carries the trimmed email and the password as
        // entered.
        state.onNext(State.SUCCESS)
        emitTransition(NavigationTarget.LOGIN_CREDENTIALS, email, password)
    }

    private fun onSignInError(exception: Throwable) {
        handleError(exception)
    }

    private fun handleError(throwable: Throwable) {
        // Order matters: a server error wins over a network one. An IllegalArgumentException
        // matching neither sets no state, so the invalid-input state already emitted stays.
        when {
            throwable.isServerError() -> state.onNext(State.ERROR_SERVER)
            throwable.isNetworkUnavailable() -> state.onNext(State.ERROR_NETWORK)
            throwable !is IllegalArgumentException -> state.onNext(State.ERROR_SIGN_IN)
        }
    }

    private fun emitTransition(target: NavigationTarget, email: String? = null, password: String? = null) {
        transitions.onNext(TransitionResult(target, email, password))
    }

    /** ViewModel injection */

    class SignInViewModelFactory(
        private val authInteractor: AuthInteractor,
        private val emailUseCase: EmailValidationUseCase,
        private val passwordUseCase: PasswordValidationUseCase
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a new instance whatever modelClass is requested.
            return SignInViewModel(
                authInteractor,
                emailUseCase,
                passwordUseCase
            ) as T
        }
    }
}
