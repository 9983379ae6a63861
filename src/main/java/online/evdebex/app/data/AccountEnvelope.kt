/*
 * Wraps the signed-in account under the server's data key.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountEnvelope(val data: Account)
