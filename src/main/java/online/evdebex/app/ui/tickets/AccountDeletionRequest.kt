package online.evdebex.app.ui.tickets

import androidx.compose.runtime.MutableState

import online.evdebex.app.data.Account
import online.evdebex.app.data.ApiException

/**
 * Sends the account deletion request with the entered note and records the
 * outcome: [sent] on success, or an error message (falling back to
 * [errorFallback] when the server's message is blank). [sending] is cleared
 * once the request has finished either way.
 */
internal suspend fun requestAccountDeletion(
    onRequest: suspend (String) -> Account,
    note: MutableState<String>,
    sending: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    error: MutableState<String>,
    errorFallback: String,
) {
    // sent is set only after onRequest returns, so a thrown request never marks it sent.
    try {
        onRequest(note.value)
        sent.value = true
    } catch (e: ApiException) {
        // A blank server message would show an empty error, so the fallback text is used instead.
        error.value = e.error.message.ifBlank { errorFallback }
    } finally {
        // Runs even on non-API failures or cancellation, so the sending state never stays stuck
        // on.
        sending.value = false
    }
}
