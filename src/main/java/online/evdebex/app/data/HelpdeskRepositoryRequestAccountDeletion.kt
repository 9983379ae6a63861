/*
 * Asks for account deletion, sending a blank or whitespace-only note as null.
 */
package online.evdebex.app.data

suspend fun helpdeskRequestAccountDeletion(service: ApiService, note: String?): AccountEnvelope =
    service.requestDeletion(DeletionRequest(note = note?.takeIf { it.isNotBlank() }))
