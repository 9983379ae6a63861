package online.evdebex.app.data

import android.net.Uri
import okhttp3.RequestBody

/**
 * Creates a ticket with the given fields + optional files as multipart. An extension of
 * [HelpdeskRepository] so its `fileParts` can build the parts; returns the created ticket.
 */
suspend fun HelpdeskRepository.loadCreateTicket(
    service: ApiService,
    fields: Map<String, RequestBody>,
    files: List<Uri>,
): TicketDetailEnvelope = service.createTicket(fields, fileParts(files))
