/*
 * Decodes a downloadable attachment from JSON, mapping its snake_case keys to properties; if
 * mime_type or size is absent, it falls back to a generic binary type and zero.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val id: Int,
    val name: String,
    @SerialName("mime_type") val mimeType: String = "application/octet-stream",
    val size: Long = 0,
    @SerialName("download_url") val downloadUrl: String,
)
