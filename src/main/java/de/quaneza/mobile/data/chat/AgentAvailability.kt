package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

/**
 * Whether a service agent is there to answer, as /chat/api/agents-availability reports it.
 */
@Keep
class AgentAvailability(val available: Boolean = false)
