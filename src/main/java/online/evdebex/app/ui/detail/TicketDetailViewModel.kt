package online.evdebex.app.ui.detail

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import online.evdebex.app.R
import online.evdebex.app.data.Account
import online.evdebex.app.data.ApiError
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.Attachment
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.TicketDetail

/**
 * Ticket detail: loads the full thread, lets an agent or human reply,
 * change status / priority / assignee, and downloads attachments. Mutations
 * come back as a fresh [TicketDetail] snapshot, so the state swaps
 * wholesale instead of patching fields locally.
 */
class TicketDetailViewModel(
    private val repository: HelpdeskRepository,
    val number: String,
    val account: Account,
) : ViewModel() {

    internal val _state = MutableStateFlow(TicketDetailUiState())
    val state: StateFlow<TicketDetailUiState> = _state.asStateFlow()

    /**
     * Buffered so one-shot events are kept until the UI collects them; each event goes to one
     * collector only.
     */
    internal val _events = Channel<DetailEvent>(Channel.BUFFERED)
    val events: Flow<DetailEvent> = _events.receiveAsFlow()

    // Restore an unfinished reply (and note/reply mode) from a previous
    // session; text is persisted on every edit, mode on toggle.
    init {
        // The draft's internal flag is honoured only for agents, so a non-agent never restores
        // into note mode.
        repository.draft(account, number)?.let { (text, internal) ->
            _state.update {
                it.copy(replyText = text, internalNote = internal && account.isAgent)
            }
        }
        load()
    }

    /** Loads (or retries) the ticket. */
    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val ticket = repository.ticket(number)
                _state.update { it.copy(ticket = ticket, loading = false) }
                // Warm the assignee picker while the user is still reading.
                if (account.isAgent && ticket.permissions.manage && _state.value.assignees == null) {
                    loadAssignees()
                }
            } catch (error: ApiException) {
                _state.update { it.copy(loading = false, error = error) }
            }
        }
    }

    fun setReplyText(text: String) {
        _state.update { it.copy(replyText = text) }
        saveDraft()
    }

    fun setReplyFiles(files: List<Uri>) {
        _state.update { it.copy(replyFiles = files) }
    }

    fun setInternalNote(internal: Boolean) {
        // Clears the pending status because internal notes cannot apply one; switching back to a
        // reply starts without a status.
        _state.update { it.copy(internalNote = internal, replyStatus = null) }
        saveDraft()
    }

    private fun saveDraft() {
        val state = _state.value
        repository.saveDraft(account, number, state.replyText, state.internalNote)
    }

    /** The status applied together with the reply. */
    fun setReplyStatus(status: String?) {
        _state.update { it.copy(replyStatus = status) }
    }

    /** Sends a public reply (optionally applying [status]) or an internal note. */
    fun sendReply(status: String? = null) {
        val state = _state.value
        // Reads one snapshot up front; the request body, the note/reply choice and the
        // confirmation message all come from it, so edits typed while sending are not mixed in.
        if (state.sending || state.replyText.isBlank()) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                repository.reply(
                    number = number,
                    body = state.replyText.trim(),
                    internal = state.internalNote,
                    status = if (state.internalNote) null else status ?: state.replyStatus,
                    attachments = state.replyFiles,
                )
                // Clears only after the server accepted the reply, so a failed send keeps the text
                // and files for a retry.
                _state.update {
                    it.copy(replyText = "", replyFiles = emptyList(), replyStatus = null, sending = false)
                }
                // Resets the stored draft, including note mode, so the next session opens an empty
                // public reply.
                repository.saveDraft(account, number, "", false)
                _events.send(
                    DetailEvent.Message(
                        if (state.internalNote) R.string.note_saved else R.string.reply_sent,
                    ),
                )
                // Runs after the success event is queued, so a failed refresh never reports an
                // error for a reply that did go through.
                reloadQuietly()
            } catch (error: ApiException) {
                _state.update { it.copy(sending = false) }
                _events.send(DetailEvent.Error(error))
            }
        }
    }

    fun setStatus(status: String) = change(R.string.status_changed) {
        repository.setStatus(number, status)
    }

    fun setPriority(priority: String, reason: String? = null) = change(R.string.priority_changed) {
        repository.setPriority(number, priority, reason)
    }

    fun setAssignee(userId: Int?) = change(R.string.assignee_changed) {
        repository.setAssignee(number, userId)
    }

    /** Assigns the ticket to the current agent. */
    fun takeOver() = setAssignee(account.id)

    fun setDueDate(date: String?, time: String?) = change(R.string.due_date_saved) {
        repository.setDueDate(number, date, time)
    }

    /** Sends the full merged collaborator set. */
    fun addCollaborator(userId: Int) {
        // Does nothing until the ticket has loaded, since the full list must be sent and there is
        // no base to merge into yet.
        val current = _state.value.ticket?.collaborators?.map { it.id } ?: return
        change(R.string.collaborators_changed) {
            repository.setCollaborators(number, current + userId)
        }
    }

    fun removeCollaborator(userId: Int) {
        val current = _state.value.ticket?.collaborators?.map { it.id } ?: return
        change(R.string.collaborators_changed) {
            // List minus removes only the first matching id; adding an id already present sends it
            // twice.
            repository.setCollaborators(number, current - userId)
        }
    }

    fun close() = change(R.string.ticket_closed) { repository.setStatus(number, "closed") }

    private fun change(done: Int, action: suspend () -> TicketDetail) {
        // Only one mutation runs at a time; a second tap while one is in flight is dropped, not
        // queued.
        if (_state.value.updating) return
        _state.update { it.copy(updating = true) }
        viewModelScope.launch {
            ChangeTicketOperation(action, this@TicketDetailViewModel, done)()
        }
    }

    private fun loadAssignees() {
        viewModelScope.launch {
            runCatching { repository.assignees(number) }
                .onSuccess { list -> _state.update { it.copy(assignees = list) } }
            // A failure leaves the list unset.
        }
    }

    /** Refreshes the thread after our own reply without a full-screen spinner;
     * keeps the old data on failure (the operation itself already succeeded). */
    private suspend fun reloadQuietly() {
        runCatching { repository.ticket(number) }
            .onSuccess { ticket -> _state.update { it.copy(ticket = ticket) } }
    }

    /** Downloads the attachment and hands its Uri to the UI to open in a viewer. */
    fun open(attachment: Attachment) {
        // Only one download at a time; taps on other attachments are ignored until this one
        // finishes.
        if (_state.value.downloadingId != null) return
        _state.update { it.copy(downloadingId = attachment.id) }
        viewModelScope.launch {
            try {
                val uri = repository.download(attachment)
                _events.send(DetailEvent.Open(uri, attachment.mimeType))
            } catch (error: ApiException) {
                _events.send(DetailEvent.Error(error))
            } catch (error: IOException) {
                // I/O failures are wrapped with code 0 and an empty ApiError so the UI handles a
                // single error type.
                _events.send(DetailEvent.Error(ApiException(0, ApiError(), error)))
            } finally {
                // Runs on success, on either failure and on cancellation, so the spinner never
                // stays on.
                _state.update { it.copy(downloadingId = null) }
            }
        }
    }
}
