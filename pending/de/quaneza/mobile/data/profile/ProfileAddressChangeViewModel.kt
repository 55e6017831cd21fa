package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue
import k.c.b0
import k.c.f1.b_2
import k.c.u0.c_2

class ProfileAddressChangeViewModel(private val interactor: ProfileRepository) : LegacyView {

    private var subscription: c_2? = null
    /**
     * StateResult(State.INITIAL) carries no address.
     */
    private val state = b_2.r8<StateResult>(StateResult(State.INITIAL))

    private fun emitState(newState : State, address: Address?) {
        state.o(StateResult(newState, address))
    }

    override fun refresh() {
        subscription?.j()
    }

    override fun saveState(): Any? = state.requireValue()

    override fun restoreState(savedState: Any?) {
        // Casting null or anything other than a StateResult throws here.
        state.o(savedState as StateResult)
    }

    fun getState(): b0<StateResult> = state

    fun saveAddress(addr: Address) {
        subscription?.j()
        subscription = interactor.updateAddress(addr)
            .W(this::onRequestStarted)
            .c1(this::onAddressSaved) { e -> onAddressSaveFailed(addr, e) }
    }

    // Keeps the address of the current state while loading.
    private fun onRequestStarted(disposable: c_2) {
        emitState(State.LOADING, state.requireValue().address)
    }

    private fun onAddressSaved(address: Address) {
        // On success, the state holds the address handed back by the repository.
        emitState(State.SUCCESS, address)
    }

    private fun onAddressSaveFailed(addr: Address, e: Throwable) {
        DebugLog.logException(e)
        // On failure, the state keeps the address the user tried to save, not the previous one.
        emitState(State.ERROR, addr)
    }

    enum class State {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    /**
     * address defaults to null, as in the initial state.
     */
    class StateResult(val state: State, val address: Address? = null)

}
