/*
 * Immutable snapshot of the ticket list screen: loaded tickets, filters, sort, search text, paging
 * counters, and loading or error flags; scrollToTopOnVersionChange scrolls the list to the top
 * whenever listVersion changes.
 */
package online.evdebex.app.ui.tickets

import online.evdebex.app.data.ApiException
import online.evdebex.app.data.CustomerContext
import online.evdebex.app.data.Ticket

data class TicketListUiState(
    val tickets: List<Ticket> = emptyList(),
    val status: StatusFilter = StatusFilter.Active,
    val sort: TicketSort = TicketSort.Urgent,
    val companyScope: Boolean = false,
    val assignee: AssigneeFilter? = null,
    val search: String = "",
    val page: Int = 0,
    val listVersion: Int = 0,
    val lastPage: Int = 1,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: ApiException? = null,
    val contexts: List<CustomerContext>? = null
)
