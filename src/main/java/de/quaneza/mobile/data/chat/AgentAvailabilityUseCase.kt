package de.quaneza.mobile.data.chat

import io.reactivex.Observable

/**
 * Asks the chat once per subscription whether agents are available.
 */
class AgentAvailabilityUseCase(private val chatInteractor: ChatInteractor) {
    val agentAvailability: Observable<AgentAvailability>
        get() = chatInteractor.getAgentsAvailability().toObservable()
}
