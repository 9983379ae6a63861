/*
 * One page of tickets plus its paging numbers from the server.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of the ticket list. */
@Serializable
data class TicketPage(val data: List<Ticket>, val meta: PageMeta)

/**
 * Both keys have no default, so decoding fails without them.
 */
@Serializable
data class PageMeta(
    @SerialName("current_page") val currentPage: Int,
    @SerialName("last_page") val lastPage: Int,
)
