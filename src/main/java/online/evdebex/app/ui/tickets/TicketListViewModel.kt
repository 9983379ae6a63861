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
            viewModelScope.launch {
                // The stored sort is applied before the first load, so agents never fetch a page
                // in the default order and then refetch it. An unknown stored name is ignored and
                // the default sort is kept.
                repository.ticketSort.first()
                    ?.let { stored -> TicketSort.entries.firstOrNull { it.name == stored } }
                    ?.let { _state.update { state -> state.copy(sort = it) } }
                load(reset = true)
            }
        } else load(reset = true)
    }

    fun setSort(sort: TicketSort) {
        viewModelScope.launch { repository.setTicketSort(sort.name) }
        change { it.copy(sort = sort) }
    }

    fun setTheme(theme: String) {
        viewModelScope.launch { repository.setTheme(theme) }
    }

    fun setStatus(status: StatusFilter) = change { it.copy(statusFilter = status) }

    fun toggleCompanyScope() = change { it.copy(companyScope = !it.companyScope) }

    /** Filters the list by assignee. */
    fun setAssignee(filter: AssigneeFilter?) = change { it.copy(assigneeFilter = filter) }

    fun setSearch(text: String) {
        _state.update { it.copy(search = text) }
        // Each keystroke restarts the 400 ms wait, so only the text typed after a pause is
        // queried.
        load(reset = true, debounceMs = 400, toTop = true)
    }

    fun refresh() = load(reset = true, refreshing = true)

    fun reload() = load(reset = true)

    fun onResume() {
        // The first resume follows the load started in init and is skipped. Later resumes reload
        // from page 1.
        if (resumedOnce) load(reset = true) else resumedOnce = true
    }

    fun loadMore() {
        val current = _state.value
        // Paging is blocked while a load is running or an error is shown, so a failing next page
        // is not retried on every scroll.
        if (!current.loading && current.error == null && current.page < current.lastPage) {
            load(reset = false)
        }
    }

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
        // Every load cancels the previous one, so only the newest filter, search or page request
        // can write results into the state. A slower stale response never overwrites a newer one.
        loadJob?.cancel()
        _state.update {
            it.copy(loading = true, isRefreshing = refreshing, error = null)
        }
        loadJob = viewModelScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            // If a newer call cancelled this job during the debounce delay, it stops here before
            // building a query from state that has already moved on.
            currentCoroutineContext().ensureActive()
            try {
                val current = _state.value
                val query = TicketQuery(
                    status = current.statusFilter.value,
                    search = current.search.takeIf(String::isNotBlank),
                    sort = current.sort.value,
                    company = if (account.isAgent && current.companyScope) account.companyId else null,
                    assigned = if (account.isAgent) current.assigneeFilter?.value else null,
                )
                val page = repository.tickets(query, if (reset) 1 else current.page + 1)
                _state.update {
                    it.copy(
                        loading = false,
                        isRefreshing = false,
                        tickets = if (reset) {
                            page.tickets
                        } else {
                            (it.tickets + page.tickets).distinctBy(Ticket::id)
                        },
                        page = page.page,
                        lastPage = page.lastPage,
                        total = page.total,
                    )
                }
            } catch (error: ApiException) {
                _state.update { it.copy(loading = false, isRefreshing = false, error = error) }
            }
        }
    }

    fun loadContexts() {
        viewModelScope.launch {
            try {
                val value = repository.contexts()
                _state.update { it.copy(contexts = value) }
            } catch (error: ApiException) {
                _state.update { it.copy(error = error) }
            }
        }
    }

    fun dismissContexts() = _state.update { it.copy(contexts = null) }

    fun switchContext(contactId: Int) {
        // The context list is hidden before the switch runs, and it stays hidden if the switch
        // fails.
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

    suspend fun requestAccountDeletion(note: String): Account =
        repository.requestAccountDeletion(note)
}
