/*
 * Serializable request body carrying one required token string.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenRequest(
    val token: String,
)
