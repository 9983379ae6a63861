/*
 * Changes a ticket's priority through a partial update, with an optional reason.
 */
package online.evdebex.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun helpdeskSetPriority(service: ApiService, number: String, priority: String, reason: String?): TicketDetailEnvelope =
    service.updateTicket(number, buildJsonObject {
        put("priority", priority)
        // A null reason leaves the key out, unlike the setters in this package that send an
        // explicit JSON null.
        if (reason != null) put("priority_reason", reason)
    })
