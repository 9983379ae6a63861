package online.evdebex.app.data

import kotlinx.serialization.Serializable

/** A service an agent works in, with the agent's role there. */
@Serializable
data class AgentService(val id: Int, val name: String, val role: String? = null)
