/*
 * Renders one lazy-list row per index as a composable callback: a ticket card that is highlighted
 * when its number equals the selected one, and that reports its number when tapped.
 */
package online.evdebex.app.ui.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import online.evdebex.app.data.Account
import online.evdebex.app.data.Ticket

internal class TicketItemContent(
    private val items: List<Ticket>,
    private val account: Account,
    private val selected: String?,
    private val onOpen: (String) -> Unit,
    private val viewModel: TicketListViewModel,
    private val state: State<TicketListUiState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val ticket = items[i]
        // Paging keys its effect on the state's ticket count, so loadMore runs again only after
        // that count changes.
        TicketCard(ticket, account, selected = ticket.number == selected) { onOpen(ticket.number) }
        // Reaching the last item requests the next page
        if (i == state.value.tickets.lastIndex) LaunchedEffect(state.value.tickets.size) { viewModel.loadMore() }
    }
}
