/*
 * Holds the whole state of a new-ticket form as one immutable value: text fields, priority, queue
 * choice, a chosen or to-be-created contact with its optional company, attached file Uris, an
 * internal flag with an agent, due date and time, and saving and error status.
 */
package online.evdebex.app.ui.create

import android.net.Uri
import online.evdebex.app.data.AgentOption
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.CompanyOption
import online.evdebex.app.data.ContactOption
import online.evdebex.app.data.QueueOption

/**
 * As a data class, any change is a new instance made with copy. A fresh instance starts with
 * priority "normal" and newInvite true, and every other field is empty, null or false.
 */
data class NewTicketUiState(
    val subject: String = "",
    val body: String = "",
    val priority: String = "normal",
    val queues: List<QueueOption> = emptyList(),
    val queueId: Int? = null,
    val contact: ContactOption? = null,
    val contactSearch: String = "",
    val contactResults: List<ContactOption> = emptyList(),
    val creatingContact: Boolean = false,
    val newCompany: CompanyOption? = null,
    val companySearch: String = "",
    val companyResults: List<CompanyOption> = emptyList(),
    val newName: String = "",
    val newEmail: String = "",
    val newPhone: String = "",
    val newInvite: Boolean = true,
    val files: List<Uri> = emptyList(),
    val internal: Boolean = false,
    val agentSearch: String = "",
    val agentResults: List<AgentOption> = emptyList(),
    val internalAgent: AgentOption? = null,
    val dueDate: String? = null,
    val dueTime: String? = null,
    val saving: Boolean = false,
    val fieldErrors: Map<String, String> = emptyMap(),
    val error: ApiException? = null,
)
