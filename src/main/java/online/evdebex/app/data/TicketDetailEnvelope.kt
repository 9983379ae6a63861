package online.evdebex.app.data

import kotlinx.serialization.Serializable

/**
 * Detail ticketu zabaleny v `{"data": {...}}` envelope.
 */
@Serializable
data class TicketDetailEnvelope(
    val data: TicketDetail,
)
