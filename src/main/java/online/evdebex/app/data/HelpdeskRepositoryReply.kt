/*
 * Sends a reply to a ticket, passing the form fields through and letting the repository turn the
 * file URIs into upload parts.
 */
package online.evdebex.app.data

import android.net.Uri
import okhttp3.RequestBody

suspend fun helpdeskReply(
    service: ApiService,
    number: String,
    fields: Map<String, RequestBody>,
    repository: HelpdeskRepository,
    files: List<Uri>,
): MessageEnvelope = service.reply(number, fields, repository.fileParts(files))
