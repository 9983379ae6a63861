/*
 * Shows a dialog where the user asks for their account to be deleted, adds an optional note, and
 * sees the result. Four remembered states drive it: details holds the note, sending is true while
 * the request coroutine runs, sent swaps the form for a confirmation, and error holds the last
 * failure message. The confirm button launches onRequest in the composition's coroutine scope;
 * success sets sent, failure fills error, and sending is cleared either way. While sending,
 * outside dismissal, the text field and both buttons are disabled.
 */
package online.evdebex.app.ui.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import online.evdebex.app.R
import online.evdebex.app.data.Account

@Composable
fun AccountDeletionDialog(
    account: Account,
    onRequest: suspend (String) -> Account,
    onDismiss: () -> Unit,
) {
    val details = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Read here during composition because stringResource is composable and cannot be called from
    // the coroutine's failure handler below.
    val networkError = stringResource(R.string.error_network)
    val scope = rememberCoroutineScope()

    // Taps outside or back presses are ignored while a request is in flight, so the dialog cannot
    // close mid-request.
    AlertDialog(
        onDismissRequest = { if (!sending.value) onDismiss() },
        title = { Text(stringResource(R.string.deletion_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Once the request succeeds, the help text, date, field and error are all replaced
                // by the single confirmation message.
                if (sent.value) {
                    Text(stringResource(R.string.deletion_sent))
                } else {
                    Text(
                        text = stringResource(R.string.deletion_help),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Shown only when the account already carries a deletion timestamp string.
                    account.deletionRequestedAt?.let { requestedAt ->
                        // Falls back to the raw value when it cannot be parsed
                        val formattedDate = runCatching {
                            // Parsed as an ISO date-time with offset, moved to the device's zone,
                            // then formatted with a medium date and short time.
                            OffsetDateTime.parse(requestedAt)
                                .atZoneSameInstant(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
                        }.getOrDefault(requestedAt)
                        Text(
                            text = stringResource(R.string.deletion_requested_at, formattedDate),
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    OutlinedTextField(
                        value = details.value,
                        onValueChange = { details.value = it.take(1000) },
                        label = { Text(stringResource(R.string.deletion_details_label)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending.value,
                        minLines = 2,
                    )
                    error.value?.let { message ->
                        Text(
                            text = message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (sent.value) {
                // After success only this button remains, and it closes the dialog.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.ok))
                }
            } else {
                // Clears any earlier error before retrying, so a failed attempt's message
                // disappears while the new one runs.
                TextButton(
                    onClick = {
                        sending.value = true
                        error.value = null
                        scope.launch {
                            // An exception's own message is shown when present; one with a null
                            // message shows the generic network error text instead.
                            runCatching { onRequest(details.value) }
                                .onSuccess { sent.value = true }
                                .onFailure { error.value = it.message ?: networkError }
                            // Runs after both outcomes so a failed request re-enables the button
                            // and field for another try.
                            sending.value = false
                        }
                    },
                    enabled = !sending.value,
                ) {
                    // A small spinner replaces the label while the request runs.
                    if (sending.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.deletion_button),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
        dismissButton = {
            if (!sent.value) {
                // Hidden after success and disabled while sending.
                TextButton(onClick = onDismiss, enabled = !sending.value) {
                    Text(stringResource(R.string.cancel))
                }
            }
        },
    )
}
