/*
 * Ends the session by forwarding to the API logout call.
 */
package online.evdebex.app.data

internal suspend fun ApiService.logoutCall() = logout()
