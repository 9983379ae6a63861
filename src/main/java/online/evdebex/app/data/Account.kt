/*
 * Holds a serializable account record whose optional fields fall back to defaults when missing
 * from the input.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two snake_case keys map to camelCase properties through SerialName.
 */
@Serializable
data class Account(
    val id: Int,
    val type: String,
    val name: String,
    val email: String,
    val locale: String = "cs",
    val role: String? = null,
    val services: List<AgentService> = emptyList(),
    val service: Service? = null,
    val company: Ref? = null,
    @SerialName("can_view_company_tickets") val canViewCompanyTickets: Boolean = false,
    @SerialName("deletion_requested_at") val deletionRequestedAt: String? = null,
) {
    /**
     * Case-sensitive exact match, so "Agent" yields false.
     */
    val isAgent: Boolean get() = type == "agent"
}
