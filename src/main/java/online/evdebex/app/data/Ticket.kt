package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A ticket as the list shows it. */
@Serializable
data class Ticket(
    val id: Int,
    val number: String,
    val subject: String,
    val status: String,
    val priority: String = "normal",
    val company: Ref? = null,
    val assignee: Ref? = null,
    val sla: SlaInfo? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("due_time") val dueTime: String? = null,
)
