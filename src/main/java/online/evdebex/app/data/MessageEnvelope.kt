/*
 * Wraps one thread message under the server's data key.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageEnvelope(val data: Message)
