/*
 * Holds the new-ticket form state and turns user actions into repository calls. Agents either pick
 * an existing contact, create one inline under a chosen company, or mark the ticket internal with
 * an assignee. Other accounts load queues at once with no company. Choosing a contact or company
 * clears the queue selection and reloads queues for that company. The three searches share one
 * debounced job, and submit checks the form locally, calls createTicket once, then either sends
 * the ticket number on created or maps server field errors back into the state.
 */
package online.evdebex.app.ui.create

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.evdebex.app.data.Account
import online.evdebex.app.data.AgentOption
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.CompanyOption
import online.evdebex.app.data.ContactOption
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.NewContact

class NewTicketViewModel(
    private val repository: HelpdeskRepository,
    val account: Account,
) : ViewModel() {

    private val _state = MutableStateFlow(NewTicketUiState())
    val state: StateFlow<NewTicketUiState> = _state.asStateFlow()

    /**
     * Buffered, so send in submit does not suspend while nothing collects. receiveAsFlow hands
     * each ticket number to a single collector, so it acts as a one-shot event rather than
     * replayed state.
     */
    private val _created = Channel<String>(Channel.BUFFERED)
    val created: Flow<String> = _created.receiveAsFlow()

    /**
     * Shared by searchContacts, searchAgents and searchCompanies: starting any of them cancels
     * whichever search is still pending.
     */
    private var searchJob: Job? = null

    /** The pending queue load; choosing, clearing or dropping the contact or company cancels it. */
    private var queuesJob: Job? = null

    init {
        // Agents begin with an unfiltered contact search; other accounts have no contact to
        // choose, so queues load with a null company id.
        if (account.isAgent) {
            searchContacts("")
        } else {
            loadQueues(null)
        }
    }

    /**
     * For plain field edits. The transform should have no side effects, because
     * MutableStateFlow.update may run it again when the state changes concurrently.
     */
    fun update(transform: (NewTicketUiState) -> NewTicketUiState) {
        _state.update(transform)
    }

    // ── Agent: choosing a contact (or creating one inline) ──────────────────

    fun searchContacts(text: String) {
        _state.update { it.copy(contactSearch = text) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce: each keystroke cancels the previous job during this delay, so only the
            // last text is queried. A failed query is swallowed and the previous results stay.
            delay(300)
            runCatching { repository.contacts(text) }.onSuccess { contacts ->
                _state.update { it.copy(contactResults = contacts) }
            }
        }
    }

    fun chooseContact(contact: ContactOption?) {
        _state.update {
            it.copy(
                contact = contact,
                // The list depends on the company: drop the old selection and refetch.
                queues = emptyList(), queueId = null,
                fieldErrors = it.fieldErrors - "contact_id",
            )
        }
        // The old load is cancelled so a late response for the previous contact cannot refill the
        // queues. A null contact leaves the list empty.
        queuesJob?.cancel()
        contact?.let { loadQueues(it.company.id) }
    }

    fun startNewContact() {
        _state.update {
            it.copy(
                creatingContact = true,
                // Carry over whatever the agent already typed as prefill.
                newName = it.contactSearch.takeIf { q -> !q.contains('@') } ?: "",
                newEmail = it.contactSearch.takeIf { q -> q.contains('@') } ?: "",
                fieldErrors = it.fieldErrors - "contact_id",
            )
        }
        // This also cancels a pending contact search, since both use searchJob.
        searchCompanies("")
    }

    fun cancelNewContact() {
        // Queues are cleared, so after cancelling, a contact or company must be chosen again to
        // get a queue back.
        queuesJob?.cancel()
        _state.update {
            it.copy(
                creatingContact = false, newCompany = null,
                queues = emptyList(), queueId = null,
            )
        }
    }

    // ── Agent: internal ticket (team-only, no client) ───────────────────────

    fun startInternal() {
        // Internal tickets are sent without a queue, so any pending queue load is dropped.
        queuesJob?.cancel()
        _state.update {
            it.copy(
                internal = true, contact = null,
                queues = emptyList(), queueId = null,
                fieldErrors = it.fieldErrors - "contact_id",
            )
        }
        searchAgents("")
    }

    fun cancelInternal() {
        _state.update { it.copy(internal = false, internalAgent = null) }
    }

    fun searchAgents(text: String) {
        _state.update { it.copy(agentSearch = text) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            runCatching { repository.agents(text) }.onSuccess { agents ->
                _state.update { it.copy(agentResults = agents) }
            }
        }
    }

    fun chooseAgent(agent: AgentOption?) {
        _state.update { it.copy(internalAgent = agent, fieldErrors = it.fieldErrors - "assignee_id") }
    }

    fun searchCompanies(text: String) {
        _state.update { it.copy(companySearch = text) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            runCatching { repository.companies(text) }.onSuccess { companies ->
                _state.update { it.copy(companyResults = companies) }
            }
        }
    }

    fun chooseCompany(company: CompanyOption?) {
        _state.update {
            it.copy(
                newCompany = company, queues = emptyList(), queueId = null,
                fieldErrors = it.fieldErrors - "new_contact.company_id",
            )
        }
        queuesJob?.cancel()
        company?.let { loadQueues(it.id) }
    }

    private fun loadQueues(companyId: Int?) {
        // This does not cancel an earlier load itself; callers cancel queuesJob first.
        queuesJob = viewModelScope.launch {
            try {
                val queues = repository.queues(companyId)
                // Preselect the default queue, or the first one if none is marked default.
                _state.update { state ->
                    val candidate = queues.firstOrNull { it.isDefault } ?: queues.firstOrNull()
                    state.copy(queues = queues, queueId = candidate?.id)
                }
            } catch (e: ApiException) {
                // The failure becomes a general error; queues keep their earlier value, usually
                // the empty list set by the caller.
                _state.update { it.copy(error = e) }
            }
        }
    }

    // ── Submit ─────────────────────────────────────────────────────────────

    fun submit(requiredMessage: String) {
        val s = _state.value
        // Guards against a double submit while a request is in flight.
        if (s.saving) return

        // A new contact cannot be created without a company.
        if (s.creatingContact && s.newCompany == null) {
            // Replaces the whole error map with only this key and an empty message, and skips the
            // subject and body check.
            _state.update { it.copy(fieldErrors = mapOf("new_contact.company_id" to "")) }
            return
        }

        // A light client-side pass over the required fields.
        val errors = buildMap {
            if (s.subject.isBlank()) put("subject", requiredMessage)
            if (s.body.isBlank()) put("body", requiredMessage)
        }
        if (errors.isNotEmpty()) {
            _state.update { it.copy(fieldErrors = errors) }
            return
        }

        // saving is set before the coroutine starts, so a second tap is stopped at the guard
        // above. The request uses the snapshot s, so edits made while saving are not sent.
        _state.update { it.copy(saving = true, fieldErrors = emptyMap(), error = null) }
        viewModelScope.launch {
            try {
                // Built only when creating a contact; the company check above ensures newCompany
                // is set then.
                val newContact = s.newCompany?.takeIf { s.creatingContact }?.let {
                    NewContact(it, s.newName, s.newEmail, s.newPhone, s.newInvite)
                }
                // Internal → no client or queue; new contact → no existing contact.
                val ticket = repository.createTicket(
                    subject = s.subject.trim(),
                    body = s.body.trim(),
                    priority = s.priority,
                    queueId = if (s.internal) null else s.queueId,
                    contactId = if (s.creatingContact || s.internal) null else s.contact?.id,
                    files = s.files,
                    dueDate = s.dueDate,
                    newContact = newContact,
                    dueTime = s.dueTime,
                    assignee = if (s.internal) s.internalAgent else null,
                )
                // saving is cleared before the number is sent, so the form is no longer busy when
                // a collector reacts.
                _state.update { it.copy(saving = false) }
                _created.send(ticket.number)
            } catch (e: ApiException) {
                // Keys such as "files.0" and "files.1" both become "files", and mapKeys keeps the
                // later entry's message. Each field shows only the first message from its list.
                // The general error is set only when the server returned no field errors.
                _state.update {
                    it.copy(
                        saving = false,
                        // Indexed errors ("files.0") collapse onto a single "files" key.
                        fieldErrors = e.error.errors.mapKeys { (k, _) ->
                            if (k.startsWith("files")) "files" else k
                        }.mapValues { (_, v) -> v.first() },
                        error = if (e.error.errors.isEmpty()) e else null,
                    )
                }
            }
        }
    }
}
