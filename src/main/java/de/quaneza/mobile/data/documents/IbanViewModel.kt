/*
 * Holds the state of an IBAN entry screen. onIbanChanged marks whether the input is non-blank, and
 * validateIban passes the IBAN to the use case's deleteBankAccount call. A failed call becomes an
 * InvalidState, and a successful one sends a one-off ResetTransition. State is kept in a
 * BehaviorSubject that starts at InitialState, while transitions go through a PublishSubject, so
 * only observers subscribed at that moment receive them.
 */
package de.quaneza.mobile.data.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.quaneza.mobile.data.profile.BankAccountDeleteUseCase
import de.quaneza.mobile.data.util.logging.isBadRequest
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

class IbanViewModel(private val ibanUseCase: BankAccountDeleteUseCase) : ViewModel() {

    private val stateSubject = BehaviorSubject.createDefault<IbanState>(IbanState.InitialState())
    private val transitionSubject = PublishSubject.create<IbanTransition>()

    private var subscription: Disposable? = null

    fun getState(): Observable<IbanState> = this.stateSubject
    fun getTransitions(): Observable<IbanTransition> = this.transitionSubject

    override fun onCleared() {
        super.onCleared()
        this.subscription?.dispose()
    }

    /**
     * Any earlier call still running is disposed first, so only the latest IBAN's result updates
     * the state.
     */
    fun validateIban(iban: String) {
        this.subscription?.dispose()
        this.subscription = this.ibanUseCase
            .deleteBankAccount(iban)
            .doOnSubscribe { this.onValidationStarted(it) }
            .subscribe(
                { this.onTransitionReset() },
                { this.onValidationError(it) }
            )
    }

    fun onIbanChanged(iban: String) {
        // Example: "  " trims to an empty string, so hasValidInput is false.
        this.stateSubject.onNext(IbanState.ChangedState(hasValidInput = iban.trim().isNotEmpty()))
    }

    /**
     * Emits ValidState carrying the current isValid flag, so starting the call keeps what the last
     * input check decided.
     */
    private fun onValidationStarted(disposable: Disposable) {
        this.stateSubject.onNext(IbanState.ValidState(this.stateSubject.requireValue().isValid))
    }

    private fun onTransitionReset() {
        this.transitionSubject.onNext(IbanTransition.ResetTransition)
    }

    /**
     * isInputInvalid is whatever isBadRequest reports for the error, and isValid is carried over
     * from the previous state.
     */
    private fun onValidationError(e: Throwable) {
        val isInputInvalid = e.isBadRequest()
        this.stateSubject.onNext(IbanState.InvalidState(isInputInvalid, this.stateSubject.requireValue().isValid))
    }

    sealed class IbanTransition {

        object ResetTransition : IbanTransition()

    }

    sealed class IbanState(val isValid: Boolean) : Serializable {

        class ValidState(isValid: Boolean = false) : IbanState(isValid)
        class InvalidState(val isInputInvalid: Boolean, isValid: Boolean) : IbanState(isValid)
        class InitialState(isValid: Boolean = false) : IbanState(isValid)
        class ChangedState(hasValidInput: Boolean) : IbanState(hasValidInput)

    }

    @Suppress("UNCHECKED_CAST")
    class IbanViewModelFactory(private val ibanUseCase: BankAccountDeleteUseCase) : ViewModelProvider.Factory {
        /**
         * Always builds an IbanViewModel, whatever modelClass is requested; the unchecked cast is
         * why the warning is suppressed.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = IbanViewModel(this.ibanUseCase) as T
    }

}
