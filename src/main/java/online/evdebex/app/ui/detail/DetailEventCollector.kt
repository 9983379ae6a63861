/*
 * Turns each detail event into a UI effect. Message events run the change callback and then show a
 * snackbar, error events become snackbar text, and open events go to the attachment opener.
 */
package online.evdebex.app.ui.detail

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import online.evdebex.app.ui.components.openAttachment

internal class DetailEventCollector(
    private val onChanged: () -> Unit,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val networkError: String,
    private val unknownError: String
) : FlowCollector<DetailEvent> {
    override suspend fun emit(event: DetailEvent) {
        when (event) {
            is DetailEvent.Message -> {
                // This runs before showSnackbar, which suspends until the snackbar is dismissed.
                // If it came afterwards, the callback would wait for that dismissal.
                onChanged()
                snackbar.showSnackbar(context.getString(event.text))
            }
            is DetailEvent.Error -> {
                // Prefer the server's message, then fall back to a generic network or unknown error text
                val message = when {
                    // A message made only of whitespace counts as absent, so the fallbacks apply.
                    event.error.error.message.isNotBlank() -> event.error.error.message
                    event.error.isNetwork -> networkError
                    else -> unknownError
                }
                snackbar.showSnackbar(message)
            }
            is DetailEvent.Open -> openAttachment(context, event.uri, event.mimeType)
        }
    }
}
