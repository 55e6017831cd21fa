/*
 * Runs an address update through the repository and publishes its progress as a replayed stream of
 * StateResult values. The BehaviorSubject starts at INITIAL, so new observers and getState see the
 * latest value. setState restores one that was saved earlier and must be given a StateResult.
 * saveAddress emits LOADING on subscribe, then either SUCCESS with the returned address or ERROR
 * with the submitted one.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable

class ProfileAddressChangeViewModel(private val interactor: ProfileRepository) : LegacyView {

    private var subscription: Disposable? = null
    private val state = BehaviorSubject.createDefault<StateResult>(StateResult(State.INITIAL))

    private fun emitState(newState : State, address: Address?) {
        state.onNext(StateResult(newState, address))
    }

    override fun refresh() {
        // This only cancels a running save, and the last emitted state stays in place.
        subscription?.dispose()
    }

    override fun getState(): Any? = state.requireValue()

    override fun setState(savedState: Any?) {
        state.onNext(savedState as StateResult)
    }

    fun getStateObservable(): Observable<StateResult> = state

    fun saveAddress(addr: Address) {
        // Disposing first means only the latest save can report back, so an older response cannot
        // overwrite a newer state.
        subscription?.dispose()
        subscription = interactor.updateAddress(addr)
            .doOnSubscribe(this::onRequestStarted)
            .subscribe(this::onAddressSaved) { e -> onAddressSaveFailed(addr, e) }
    }

    // Keeps the address of the current state while loading.
    private fun onRequestStarted(disposable: Disposable) {
        emitState(State.LOADING, state.requireValue().address)
    }

    private fun onAddressSaved(address: Address) {
        emitState(State.SUCCESS, address)
    }

    private fun onAddressSaveFailed(addr: Address, e: Throwable) {
        DebugLog.logException(e)
        emitState(State.ERROR, addr)
    }

    enum class State {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    data class StateResult(val state: State, val address: Address? = null)

}
