/*
 * Serializable login body in which code, recoveryCode and contactId are optional and default to
 * null.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deviceName, recoveryCode and contactId are written under snake_case JSON keys through
 * SerialName.
 */
@Serializable
data class LoginRequest(
    val area: String,
    val email: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
    val code: String? = null,
    @SerialName("recovery_code") val recoveryCode: String? = null,
    @SerialName("contact_id") val contactId: Int? = null
)
