/*
 * Replaces a ticket's collaborators with the given user ids through a partial ticket update.
 */
package online.evdebex.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The whole list is sent on every call, so an empty list gives "collaborator_ids": [] instead of
 * leaving the key out.
 */
suspend fun helpdeskSetCollaborators(service: ApiService, number: String, userIds: List<Int>): TicketDetailEnvelope =
    service.updateTicket(
        number,
        buildJsonObject { put("collaborator_ids", JsonArray(userIds.map { JsonPrimitive(it) })) },
    )
