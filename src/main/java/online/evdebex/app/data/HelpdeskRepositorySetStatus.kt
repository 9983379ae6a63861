/*
 * Sets a ticket's status through a partial update whose body holds only the status string.
 */
package online.evdebex.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun helpdeskSetStatus(service: ApiService, number: String, status: String): TicketDetailEnvelope =
    service.updateTicket(number, buildJsonObject { put("status", status) })
