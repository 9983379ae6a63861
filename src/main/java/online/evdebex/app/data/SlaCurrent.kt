package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Текущий SLA: к какому сроку он относится и его статус.
@Serializable
data class SlaCurrent(
    val kind: String = "resolution",
    val tone: String = "none",
    val label: String = "",
    val percent: Int? = null,
    @SerialName("due_at") val dueAt: String? = null,
)
