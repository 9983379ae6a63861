/*
 * Wraps a customer login's contexts under the server's data key.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContextsEnvelope(val data: List<CustomerContext>)
