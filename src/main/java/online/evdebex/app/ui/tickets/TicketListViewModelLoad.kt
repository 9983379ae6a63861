package online.evdebex.app.ui.tickets

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import online.evdebex.app.data.ApiException

/**
 * Waits debounceMs before reading state, so the request uses the filters as they stand after the
 * wait. With reset, page 1 replaces the list; otherwise the next page is appended.
 */
private suspend fun TicketListViewModel.loadPage(debounceMs: Long, reset: Boolean, toTop: Boolean) {
    if (debounceMs > 0) delay(debounceMs)
    val s = _state.value
    // Example: with s.page = 3 and no reset, this requests page 4.
    val page = if (reset) 1 else s.page + 1
    val params = buildMap {
        put("status", s.status.value); put("page", page.toString()); put("per_page", "25")
        if (s.search.isNotBlank()) put("search", s.search.trim())
        if (!account.isAgent() && s.companyScope) put("scope", "company")
        // Assignee, sort and dir are sent only for agents. Company scope is sent only for
        // non-agents.
        if (account.isAgent()) { s.assignee?.let { put("assignee", it.value) }; put("sort", s.sort.sort); put("dir", s.sort.dir) }
    }
    try {
        val resp = repository.tickets(params)
        _state.update { it.copy(
            loading = false, refreshing = false,
            tickets = if (reset) resp.data else it.tickets + resp.data,
            page = resp.meta.currentPage, lastPage = resp.meta.lastPage,
            listVersion = if (toTop) it.listVersion + 1 else it.listVersion,
        ) }
    } catch (e: ApiException) {
        // On failure the tickets already loaded and the page number stay as they were. Only the
        // loading flags and the error change.
        _state.update { it.copy(loading = false, refreshing = false, error = e) }
    }
}
