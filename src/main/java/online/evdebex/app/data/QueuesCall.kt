/*
 * Forwards to the API queues call with the optional company id unchanged.
 */
package online.evdebex.app.data

internal suspend fun ApiService.queuesCall(companyId: Int?) = queues(companyId)
