/*
 * Holds the state of a paged helpdesk ticket list and reloads it from the repository whenever a
 * filter, sort, search text or screen resume changes what should be shown. Filter setters update
 * the state first and then go through load, which cancels any running request and starts a
 * coroutine that calls loadPage. loadPage builds the query from the current state, then either
 * replaces the list or appends the next page to it. Only agents get a stored sort order, assignee
 * and sort parameters, and only non-agents can send the company scope. Context switching, theme,
 * logout and account deletion are passed through to the repository.
 */
package online.evdebex.app.ui.tickets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.evdebex.app.data.Account
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.HelpdeskRepository

class TicketListViewModel(
    private val repository: HelpdeskRepository,
    val account: Account,
) : ViewModel() {
    private val _state = MutableStateFlow(TicketListUiState())
    val state: StateFlow<TicketListUiState> = _state.asStateFlow()
    val theme: Flow<String> = repository.theme
    private var loadJob: Job? = null
    private var resumedOnce = false

    init {
        if (account.isAgent) {
            // Agents first read the stored sort name, so the first request already uses it; a
            // stored name that matches no TicketSort entry is ignored and the default sort stays.
            viewModelScope.launch {
                repository.ticketSort.first()
                    ?.let { stored -> TicketSort.entries.firstOrNull { it.name == stored } }
                    ?.let { _state.update { state -> state.copy(sort = it) } }
                load(reset = true)
            }
        } else load(reset = true)
    }

    fun setSort(sort: TicketSort) {
        // The sort is saved in the background, while the reload below starts right away with the
        // new value already in state.
        viewModelScope.launch { repository.setTicketSort(sort.name) }
        change { it.copy(sort = sort) }
    }

    fun setTheme(theme: String) {
        viewModelScope.launch { repository.setTheme(theme) }
    }

    fun setStatus(status: StatusFilter) = change { it.copy(status = status) }

    fun toggleCompanyScope() = change { it.copy(companyScope = !it.companyScope) }

    /** Filters the list by assignee. */
    fun setAssignee(filter: AssigneeFilter?) = change { it.copy(assignee = filter) }

    fun setSearch(text: String) {
        _state.update { it.copy(search = text) }
        // The search text is shown at once, but the request waits 400 ms; each further keystroke
        // cancels the waiting job, so only the last text is sent.
        load(reset = true, debounceMs = 400, toTop = true)
    }

    fun refresh() = load(reset = true, refreshing = true)

    fun reload() = load(reset = true)

    fun onResume() {
        // The first resume is skipped because init has already started a load.
        if (resumedOnce) load(reset = true) else resumedOnce = true
    }

    fun loadMore() {
        val current = _state.value
        // Paging is blocked while a request runs, after an error, and on the last page; for
        // example, with page 2 of lastPage 3 this asks for page 3.
        if (!current.loading && current.error == null && current.page < current.lastPage) {
            load(reset = false)
        }
    }

    /**
     * Every filter change restarts from page 1 and asks the list to scroll to the top.
     */
    private fun change(transform: (TicketListUiState) -> TicketListUiState) {
        _state.update { transform(it) }
        load(reset = true, toTop = true)
    }

    private fun load(
        reset: Boolean,
        refreshing: Boolean = false,
        debounceMs: Long = 0,
        toTop: Boolean = false,
    ) {
        // Cancelling the previous job keeps an older, slower response from overwriting the state
        // of a newer request.
        loadJob?.cancel()
        _state.update {
            // Setting the error to null here also lets loadMore page again after a failed request
            // has been retried.
            it.copy(loading = true, refreshing = refreshing, error = null)
        }
        loadJob = viewModelScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            currentCoroutineContext().ensureActive()
            // load() already waited, so loadPage reads the state without a second wait.
            loadPage(0, reset, toTop)
        }
    }

    private suspend fun loadPage(debounceMs: Long, reset: Boolean, toTop: Boolean) {
        if (debounceMs > 0) delay(debounceMs)
        val s = _state.value
        // A reset always asks for page 1; otherwise it asks for the page after the last one
        // loaded.
        val page = if (reset) 1 else s.page + 1
        val params = buildMap {
            put("status", s.status.value); put("page", page.toString()); put("per_page", "25")
            if (s.search.isNotBlank()) put("search", s.search.trim())
            if (!account.isAgent && s.companyScope) put("scope", "company")
            // The assignee is sent only when one is chosen; a null filter leaves the parameter
            // out.
            if (account.isAgent) { s.assignee?.let { put("assignee", it.value) }; put("sort", s.sort.sort); put("dir", s.sort.dir) }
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
            _state.update { it.copy(loading = false, refreshing = false, error = e) }
        }
    }

    fun loadContexts() {
        viewModelScope.launch {
            try {
                val value = repository.contexts()
                _state.update { it.copy(contexts = value) }
            } catch (error: ApiException) {
                // A failure here reuses the list's error field, which also blocks loadMore until
                // the next load clears it.
                _state.update { it.copy(error = error) }
            }
        }
    }

    fun dismissContexts() = _state.update { it.copy(contexts = null) }

    fun switchContext(contactId: Int) {
        // The context picker is closed before the switch request, even if that request then fails.
        _state.update { it.copy(contexts = null) }
        viewModelScope.launch {
            try {
                repository.switchContext(contactId)
            } catch (error: ApiException) {
                _state.update { it.copy(error = error) }
            }
        }
    }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    /**
     * Failures are not caught here, so they reach the caller.
     */
    suspend fun requestAccountDeletion(note: String): Account =
        repository.requestAccountDeletion(note)
}
