/*
 * Wraps the ticket queues under the server's data key.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QueueList(val data: List<QueueOption>)
