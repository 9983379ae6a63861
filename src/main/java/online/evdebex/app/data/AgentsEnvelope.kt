/*
 * Holds a list of AgentOption entries for kotlinx serialization.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

/**
 * The list maps to the serialized key data.
 */
@Serializable
data class AgentsEnvelope(val data: List<AgentOption>)
