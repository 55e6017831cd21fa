/*
 * Turns the agent-availability stream of the use case into one of two states held in a
 * BehaviorSubject that starts at AgentsAvailable. start() subscribes and replaces any earlier
 * subscription. refresh() only disposes it, so the last state stays and no updates arrive until
 * start() runs again. An error is logged and ends that subscription.
 */
package de.quaneza.mobile.data.chat

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import java.io.Serializable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable

class AgentAvailabilityController(
    private val agentAvailableUseCase: AgentAvailabilityUseCase
) : LegacyView {

    /**
     * Seeded so that every subscriber gets a state at once, AgentsAvailable until the use case
     * reports otherwise.
     */
    private val stateSubject = BehaviorSubject.createDefault<AgentAvailabilityState>(AgentAvailabilityState.AgentsAvailable)
    val availabilityState: Observable<AgentAvailabilityState> = stateSubject

    private var subscription: Disposable? = null

    sealed class AgentAvailabilityState : Serializable {
        object AgentsAvailable : AgentAvailabilityState()
        object AgentsUnavailable : AgentAvailabilityState()
    }

    override fun refresh() {
        subscription?.dispose()
    }

    fun start() {
        subscription?.dispose()
        subscription = agentAvailableUseCase.agentAvailability
                .subscribe(this::updateAvailability, this::logError)
    }

    private fun updateAvailability(availability: AgentAvailability) {
        if (availability.available) {
            stateSubject.onNext(AgentAvailabilityState.AgentsAvailable)
        } else {
            stateSubject.onNext(AgentAvailabilityState.AgentsUnavailable)
        }
    }

    private fun logError(throwable: Throwable) {
        DebugLog.logException(throwable)
    }

    /**
     * Saved state is always Unit after onReset, whose body is empty, and setState discards
     * whatever it receives.
     */
    override fun getState(): Any? {
        onReset()
        return Unit
    }

    override fun setState(ignored: Any?) {}

    fun onReset() {}
}
