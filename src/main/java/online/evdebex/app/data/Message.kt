package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One message of a ticket's thread; internal ones are notes only agents see. */
@Serializable
data class Message(
    val id: Int,
    val author: Author,
    val body: String,
    val internal: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    val attachments: List<Attachment> = emptyList(),
)
