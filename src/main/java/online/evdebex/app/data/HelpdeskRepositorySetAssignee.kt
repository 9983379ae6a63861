/*
 * Changes a ticket's assignee with a partial ticket update whose body holds only assigned_user_id.
 */
package online.evdebex.app.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * A null userId becomes an explicit JSON null, so the key is still present in the body.
 */
suspend fun helpdeskSetAssignee(service: ApiService, number: String, userId: Int?): TicketDetailEnvelope =
    service.updateTicket(
        number,
        buildJsonObject { put("assigned_user_id", if (userId == null) JsonNull else JsonPrimitive(userId)) },
    )
