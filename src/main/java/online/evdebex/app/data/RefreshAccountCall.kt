/*
 * Reloads the current account by forwarding to the API me call.
 */
package online.evdebex.app.data

internal suspend fun ApiService.refreshAccountCall() = me()
