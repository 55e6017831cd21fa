/*
 * Tracks whether a manually entered address passes validation, exposing the result as a replayed
 * valid or invalid state that starts invalid. Each validateAddress call cancels the one before it.
 * The state can be read and restored through the LegacyView getState and setState pair.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue
import de.quaneza.mobile.address.AddressValidator
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable

/**
 * The profile manual address ViewModel.
 */
internal class ProfileManualAddressViewModel(
    private val validatorUseCase: AddressValidator
) : LegacyView {

    enum class State { ADDRESS_IS_INVALID, ADDRESS_IS_VALID }

    private val stateSubject = BehaviorSubject.createDefault(State.ADDRESS_IS_INVALID)

    val state: Observable<State> get() = stateSubject

    private var pendingValidation: Disposable? = null

    override fun refresh() {
        // Cancels a running validation without touching the current state.
        pendingValidation?.dispose()
    }

    override fun getState(): Any? = stateSubject.requireValue()

    override fun setState(state: Any?) {
        // Expects a State value, as returned by getState; anything else fails the cast.
        stateSubject.onNext(state as State)
    }

    fun validateAddress(street: String, streetNumber: String, zip: String, city: String) {
        // Disposing the earlier request keeps a slower, outdated result from overwriting the
        // latest one.
        pendingValidation?.dispose()
        // Errors are logged and the state falls back to invalid.
        pendingValidation = validatorUseCase.validate(street, streetNumber, zip, city)
            .subscribe(
                { onValidated(it) },
                {
                    DebugLog.logException(it)
                    onValidated(false)
                }
            )
    }

    private fun onValidated(valid: Boolean) {
        stateSubject.onNext(
            if (valid) State.ADDRESS_IS_VALID else State.ADDRESS_IS_INVALID
        )
    }
}
