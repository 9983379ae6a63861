/*
 * Returns null as the content type for every row index, so all rows share one type.
 */
package online.evdebex.app.ui.tickets

import online.evdebex.app.data.Ticket

internal class TicketItemContentType(
    private val items: List<Ticket>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
