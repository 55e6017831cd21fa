/*
 * Screen model for password reset. requestReset trims the email, emits LOADING and calls the reset
 * use case, then reports SUCCESS, ERROR_NETWORK or ERROR on its state stream.
 */
package de.quaneza.mobile.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.quaneza.mobile.data.util.logging.isNetworkUnavailable
import de.quaneza.mobile.data.util.Scoped.ClassOnly
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

@ClassOnly
class PasswordResetViewModel(private val useCase: PasswordResetUseCase) : ViewModel() {

    enum class State {
        LOADING,
        SUCCESS,
        ERROR,
        ERROR_NETWORK
    }

    private var job: Disposable? = null
    /**
     * A PublishSubject keeps no last value, so observers that subscribe after an emission miss it.
     */
    private val state = PublishSubject.create<State>()

    override fun onCleared() {
        super.onCleared()

        job?.dispose()
    }

    fun getState(): Observable<State> = state

    fun requestReset(email: String) {
        // Cancels a pending request so that only the latest one can report a result.
        job?.dispose()
        state.onNext(State.LOADING)
        val formattedEmail = email.trim()
        job = useCase.resetPassword(formattedEmail)
            .subscribe({ onResetSuccess() }, { e -> onResetError(e) })
    }

    private fun onResetSuccess() {
        state.onNext(State.SUCCESS)
    }

    private fun onResetError(e: Throwable) {
        // Network unavailability gets its own state, and every other failure maps to ERROR.
        if (e.isNetworkUnavailable()) {
            state.onNext(State.ERROR_NETWORK)
        } else {
            state.onNext(State.ERROR)
        }
    }

    class PasswordResetViewModelFactory(private val useCase: PasswordResetUseCase) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds this view model whatever modelClass is requested.
            return PasswordResetViewModel(useCase) as T
        }
    }
}
