/*
 * A ticket queue; is_default marks the default one, false when missing.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueueOption(val id: Int, val name: String, @SerialName("is_default") val isDefault: Boolean = false)
