/*
 * Extension that wraps contactId in a SwitchRequest and returns the switchContext LoginResponse.
 */
package online.evdebex.app.data

internal suspend fun ApiService.switchContextResponse(contactId: Int): LoginResponse = switchContext(SwitchRequest(contactId))
