package online.evdebex.app.data

/**
 * The contexts/tags available on the server.
 */
suspend fun loadContexts(service: ApiService): ContextsEnvelope = service.contexts()
