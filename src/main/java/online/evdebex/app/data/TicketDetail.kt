package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A ticket with its thread, as the detail screen shows it. */
@Serializable
data class TicketDetail(
    val id: Int,
    val number: String,
    val subject: String,
    val status: String,
    val priority: String = "normal",
    val company: Ref? = null,
    val contact: Ref? = null,
    val assignee: Ref? = null,
    val collaborators: List<Ref> = emptyList(),
    val permissions: Permissions = Permissions(),
    val messages: List<Message> = emptyList(),
    val sla: SlaInfo? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("due_time") val dueTime: String? = null,
    val phones: Phones = Phones(),
)
