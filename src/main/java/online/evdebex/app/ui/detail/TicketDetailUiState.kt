/*
 * Holds one immutable snapshot of the ticket detail screen: ticket or error, reply draft, and busy
 * flags.
 */
package online.evdebex.app.ui.detail

import android.net.Uri
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.Ref
import online.evdebex.app.data.TicketDetail

data class TicketDetailUiState(
    val ticket: TicketDetail? = null,
    val loading: Boolean = true,
    val error: ApiException? = null,
    val replyText: String = "",
    val replyFiles: List<Uri> = emptyList(),
    val internalNote: Boolean = false,
    val replyStatus: String? = null,
    val sending: Boolean = false,
    val updating: Boolean = false,
    val assignees: List<Ref>? = null,
    val downloadingId: Int? = null,
)
