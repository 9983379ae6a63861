package online.evdebex.app.data

import kotlinx.serialization.Serializable

/** An agent offered for assignment of an internal ticket. */
@Serializable
data class AgentOption(val id: Int, val name: String, val email: String = "")
