/*
 * Serializable service record; the logo_url key maps to logoUrl, which is null when absent.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Service(val id: Int, val name: String, @SerialName("logo_url") val logoUrl: String? = null)
