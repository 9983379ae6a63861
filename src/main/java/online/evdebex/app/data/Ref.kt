package online.evdebex.app.data

import kotlinx.serialization.Serializable

/** A named reference to another record (company, contact, agent, service). */
@Serializable
data class Ref(val id: Int, val name: String)
