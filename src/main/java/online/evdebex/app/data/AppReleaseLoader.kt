package online.evdebex.app.data

/**
 * Release info of the app as reported by the server.
 */
suspend fun loadAppRelease(service: ApiService): AppReleaseEnvelope = service.appRelease()
