/*
 * Serializable request body with a required platform and token; the optional deviceName serializes
 * under the key device_name.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(
    val platform: String,
    val token: String,
    @SerialName("device_name") val deviceName: String? = null,
)
