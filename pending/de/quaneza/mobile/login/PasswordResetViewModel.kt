package de.quaneza.mobile.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.quaneza.mobile.data.util.logging.isNetworkUnavailable
import de.quaneza.mobile.data.util.scoped.ClassOnly
import k.c.b0
import k.c.f1.e_2
import k.c.u0.c_2

@ClassOnly
class PasswordResetViewModel(private val useCase: PasswordResetUseCase) : ViewModel() {

    enum class State {
        LOADING,
        SUCCESS,
        ERROR,
        ERROR_NETWORK
    }

    private var job: c_2? = null
    private val state = e_2.q8<State>()

    override fun onCleared() {
        super.onCleared()

        job?.j()
    }

    fun getState(): b0<State> = state

    fun requestReset(email: String) {
        job?.j()
        state.o(State.LOADING)
        // Trimmed so surrounding spaces do not reach the reset request.
        val formattedEmail = email.trim()
        job = useCase.resetPassword(formattedEmail)
            .K0({ onResetSuccess() }, { e -> onResetError(e) })
    }

    private fun onResetSuccess() {
        state.o(State.SUCCESS)
    }

    /**
     * Only network unavailability gets its own state; server and all other failures map to ERROR.
     */
    private fun onResetError(e: Throwable) {
        if (e.isNetworkUnavailable) {
            state.o(State.ERROR_NETWORK)
        } else {
            state.o(State.ERROR)
        }
    }

    class PasswordResetViewModelFactory(private val useCase: PasswordResetUseCase) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a PasswordResetViewModel whatever modelClass is requested; the cast is
            // unchecked.
            return PasswordResetViewModel(useCase) as T
        }
    }
}
