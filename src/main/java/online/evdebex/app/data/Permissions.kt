package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Разрешения пользователя на тикет.
 * Каждое право по умолчанию false, если отсутствует в ответе.
 */
@Serializable
data class Permissions(
    val reply: Boolean = false,
    @SerialName("add_internal_note") val addInternalNote: Boolean = false,
    @SerialName("change_priority") val changePriority: Boolean = false,
    val close: Boolean = false,
    val manage: Boolean = false,
)
