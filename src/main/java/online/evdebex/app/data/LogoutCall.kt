package online.evdebex.app.data

/**
 * Logout request with no arguments.
 */
private suspend fun ApiService.logoutCall() = logout()
