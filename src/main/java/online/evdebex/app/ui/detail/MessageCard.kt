package online.evdebex.app.ui.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import online.evdebex.app.R
import online.evdebex.app.data.Attachment
import online.evdebex.app.data.Message
import online.evdebex.app.ui.theme.LocalNoteColors

/**
 * One message of the thread: author, time, body and attachments. Internal notes use the note
 * colours; the attachment being downloaded ([downloadingId]) shows a small spinner.
 */
@Composable
fun MessageCard(message: Message, downloadingId: Int?, onOpen: (Attachment) -> Unit) {
    val note = LocalNoteColors.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        colors = if (message.internal) {
            CardDefaults.cardColors(containerColor = note.container, contentColor = note.content)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (message.internal) {
                Text(
                    stringResource(R.string.internal_note),
                    color = note.label,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message.author.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                // Shown in the device time zone; an unparseable time is shown as sent.
                Text(
                    runCatching {
                        OffsetDateTime.parse(message.createdAt).atZoneSameInstant(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
                    }.getOrDefault(message.createdAt),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(message.body, style = MaterialTheme.typography.bodyMedium)
            message.attachments.forEach { attachment ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(attachment) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (downloadingId == attachment.id) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.AttachFile, null, Modifier.size(16.dp))
                    }
                    Text(
                        attachment.name,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
