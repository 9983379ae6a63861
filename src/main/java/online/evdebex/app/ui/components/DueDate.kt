package online.evdebex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.evdebex.app.R
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * A null result means isoDate is not an ISO yyyy-MM-dd date. Callers treat that as nothing to
 * show.
 */
fun formatDate(isoDate: String): String? = runCatching {
    LocalDate.parse(isoDate).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
}.getOrNull()

/**
 * Formats the due date (and optional due time) as a single display
 * string, [isoDate] formatted plus [time] separated by a space. Returns
 * null if the date itself can't be parsed.
 */
fun formatDue(isoDate: String, time: String?): String? =
    formatDate(isoDate)?.let { datePart -> time?.let { "$datePart $it" } ?: datePart }

/**
 * Whether [isoDate] (plus an optional [time]) falls before "now" - i.e.
 * in the past. Compared against the current date-time when [time] is
 * present, against today's date otherwise. Returns false if [isoDate]
 * or [time] fails to parse.
 */
fun isPast(isoDate: String, time: String? = null): Boolean = runCatching {
    val date = LocalDate.parse(isoDate)
    // With a time, the due moment is compared to the current local date-time, so an item due later
    // today is not late. Without a time, only days before today count as past, so a date-only item
    // is never late on its own day.
    if (time != null) LocalDateTime.of(date, LocalTime.parse(time)).isBefore(LocalDateTime.now())
    else date.isBefore(LocalDate.now())
}.getOrDefault(false)

/**
 * Reusable due-date display on [modifier]: a calendar icon plus [isoDate]
 * and optional [time], formatted according to the system locale medium
 * style. When [checkPast] is true and the due date has passed, it is
 * shown in the error color with medium weight; otherwise in
 * onSurfaceVariant. Shows nothing if the date can't be parsed.
 */
@Composable
fun DueDateText(isoDate: String, time: String?, checkPast: Boolean, modifier: Modifier = Modifier) {
    // An unparseable date draws no row at all instead of raw text.
    val dueText = formatDue(isoDate, time) ?: return
    // isPast returns false when parsing fails, and it is not called when checkPast is false.
    val late = checkPast && isPast(isoDate, time)

    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.DateRange,
            contentDescription = stringResource(R.string.due_date),
            modifier = Modifier.size(14.dp),
            tint = if (late) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.due_by, dueText),
            style = MaterialTheme.typography.bodySmall,
            color = if (late) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontWeight = if (late) FontWeight.Medium else null,
        )
    }
}

/**
 * Reusable due-date editor: a button showing [isoDate] formatted (or
 * [placeholder] when unset) opens a DatePicker dialog. Once a date is
 * set, a second clock button follows to set or change the optional
 * wall-clock [time] (HH:MM) and a clear button resets both back to unset.
 */
@Composable
fun DueDateField(
    isoDate: String?,
    time: String?,
    onChange: (isoDate: String?, time: String?) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    allowPastDates: Boolean = true,
) {
    // These flags only control whether the dialogs are open. The date and time values belong to
    // the caller and change only through onChange.
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }

    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = { showDate = true },
            modifier = Modifier.weight(1f),
            enabled = enabled,
        ) {
            Icon(Icons.Default.DateRange, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // A date that fails to parse shows the placeholder, the same as an unset date.
            Text(isoDate?.let(::formatDate) ?: placeholder)
        }

        // Time and clear controls only appear once a date is set.
        if (isoDate != null) {
            OutlinedButton(
                onClick = { showTime = true },
                enabled = enabled,
            ) {
                Icon(
                    Icons.Default.Schedule,
                    contentDescription = stringResource(R.string.due_time),
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                // With no time set, the button shows the due_time label in place of a value.
                Text(time ?: stringResource(R.string.due_time))
            }
            IconButton(
                onClick = { onChange(null, null) },
                enabled = enabled,
                content = DueDateContent.clearIcon,
            )
        }
    }

    // The isoDate check also guards against the date being cleared by the parent while the dialog
    // is open.
    if (showTime && isoDate != null) {
        // A missing or unparseable time starts the picker at 12:00. The dialog is skipped entirely
        // when no date is set, even if showTime is still true.
        val initialTime =
            runCatching { time?.let(LocalTime::parse) }.getOrNull() ?: LocalTime.of(12, 0)
        val timeState = rememberTimePickerState(
            initialHour = initialTime.hour,
            initialMinute = initialTime.minute,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    showTime = false
                    onChange(isoDate, "%02d:%02d".format(Locale.ROOT, timeState.hour, timeState.minute))
                }, content = DueDateContent.confirmTimeLabel)
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    // Clear time appears only when a time exists, and it keeps the date.
                    if (time != null) {
                        TextButton(onClick = {
                            showTime = false
                            onChange(isoDate, null)
                        }, content = DueDateContent.clearTimeLabel)
                    }
                    TextButton(onClick = { showTime = false }, content = DueDateContent.cancelTimeLabel)
                }
            },
            text = { TimePicker(state = timeState) },
        )
    }

    if (showDate) {
        // Today's local date at UTC midnight, in the epoch millis units the
        // date picker works with - used as the floor when past dates aren't
        // allowed.
        val todayMillis = LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        // Convert the ISO date to a UTC-midnight epoch millis value, which
        // is what rememberDatePickerState works with.
        val initialMillis = runCatching {
            // LocalDate.parse accepts only ISO yyyy-MM-dd; an unparseable isoDate leaves the
            // picker with no initial selection instead of throwing, because runCatching turns the
            // failure into null.
            isoDate?.let { LocalDate.parse(it).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }
        }.getOrNull()
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            // The picker passes UTC-midnight millis for each day, the same encoding as todayMillis,
            // so only days before today are blocked when past dates are not allowed.
            selectableDates = DueDateSelectableDates(!allowPastDates, todayMillis),
        )

        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    showDate = false
                    datePickerState.selectedDateMillis?.let { millis ->
                        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // Picking a new date keeps the current time, so changing the day never
                        // drops a time that was already set.
                        onChange(date.toString(), time)
                    }
                }, content = DueDateContent.confirmDateLabel)
            },
            dismissButton = {
                TextButton(onClick = { showDate = false }, content = DueDateContent.cancelDateLabel)
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }
}
