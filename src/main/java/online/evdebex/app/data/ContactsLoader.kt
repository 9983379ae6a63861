package online.evdebex.app.data

/**
 * Contacts list. `search` is passed to the request; blank is not sent.
 */
suspend fun loadContacts(
    service: ApiService,
    search: String,
): ContactPage = service.contacts(search.ifBlank { null })
