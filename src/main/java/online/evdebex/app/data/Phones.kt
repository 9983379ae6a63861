package online.evdebex.app.data

import kotlinx.serialization.Serializable

/**
 * Телефоны по тикету: контактного лица, исполнителя и поддержки.
 * Любой из номеров может отсутствовать.
 */
@Serializable
data class Phones(
    val contact: String? = null,
    val assignee: String? = null,
    val support: String? = null,
)
