/*
 * Sets or clears a ticket's due date and time in one partial update that always carries both keys.
 */
package online.evdebex.app.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

suspend fun helpdeskSetDueDate(service: ApiService, number: String, date: String?, time: String?): TicketDetailEnvelope =
    service.updateTicket(
        number,
        buildJsonObject {
            // For example, date=null with time="10:00" sends due_date null and due_time null.
            put("due_date", if (date == null) JsonNull else JsonPrimitive(date))
            // A time is only sent together with a date.
            put("due_time", if (time == null || date == null) JsonNull else JsonPrimitive(time))
        },
    )
