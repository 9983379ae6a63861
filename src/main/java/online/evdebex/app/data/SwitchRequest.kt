/*
 * Serializable request holding one contact id, serialized under the name contact_id.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SwitchRequest(
    @SerialName("contact_id") val contactId: Int,
)
