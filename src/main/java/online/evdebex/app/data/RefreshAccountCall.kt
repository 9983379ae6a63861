package online.evdebex.app.data

/**
 * Reloads the current account from the me endpoint.
 */
private suspend fun ApiService.refreshAccountCall() = me()
