/*
 * Builds each row's key by passing its index and ticket to the supplied key function.
 */
package online.evdebex.app.ui.tickets

import online.evdebex.app.data.Ticket

internal class TicketItemKey(
    private val key: (Int, Ticket) -> Any,
    private val items: List<Ticket>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
