/*
 * Shows an SLA's state in Compose as a tone-coloured status label, a progress bar of clock used,
 * and a detail block that joins a deadline line with both. slaColor turns the tone string into a
 * colour, and the label and bar both call it, so one tone gets one colour everywhere. SlaDetail
 * builds the deadline text and then places SlaLabel and SlaBar. Each piece returns early and draws
 * nothing when the tone is "none" or the percent is null.
 */
package online.evdebex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import online.evdebex.app.R
import online.evdebex.app.data.SlaCurrent

@Composable
fun slaColor(tone: String): Color {
    // A background luminance below 0.5 counts as a dark theme and selects the lighter shade for
    // contrast; a black background (luminance 0) picks the light reds, ambers and greens.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // "missed" and "breached" share one colour, as do "ok" and "met"; any other tone, "none"
    // included, falls back to onSurfaceVariant.
    return when (tone) {
        "missed", "breached" -> if (dark) Color(0xFFF87171) else Color(0xFFB91C1C)
        "warning" -> if (dark) Color(0xFFFBBF24) else Color(0xFFB45309)
        "ok", "met" -> if (dark) Color(0xFF4ADE80) else Color(0xFF15803D)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/** Compact status label in the SLA tone colour. Hidden when the tone is "none". */
@Composable
fun SlaLabel(sla: SlaCurrent, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    if (sla.tone == "none") return
    Text(
        text = sla.label,
        color = slaColor(sla.tone),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Medium,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}

/** Thin progress bar showing % of the SLA clock used. Hidden if no percentage is known. */
@Composable
fun SlaBar(sla: SlaCurrent, modifier: Modifier = Modifier, height: Dp = 6.dp) {
    // A null percent returns before any layout, so the caller's modifier, padding included, is not
    // applied either.
    val pct = sla.percent ?: return
    // Read here rather than inside the semantics lambda, because stringResource can only be called
    // from composable code.
    val desc = stringResource(R.string.sla_used, pct)
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .semantics {
                    contentDescription = desc
                    // Reports the raw pct scaled to 0..1 (45 becomes 0.45), while the drawn fill
                    // below uses the clamped value.
                    progressBarRangeInfo = ProgressBarRangeInfo(pct / 100f, 0f..1f)
                },
    ) {
        // Minimum 2% so a just-started clock still draws a visible sliver.
        val visible = pct.coerceIn(2, 100)
        // Width is a fraction of the track: pct 0 draws 2% and pct 130 draws the full width.
        Box(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(visible / 100f)
                    .clip(RoundedCornerShape(50))
                    .background(slaColor(sla.tone)),
        )
    }
}

/** Deadline date/time + status label, full bar. */
@Composable
fun SlaDetail(sla: SlaCurrent, modifier: Modifier = Modifier) {
    if (sla.tone == "none") return
    Column(modifier = modifier.fillMaxWidth()) {
        // SpaceBetween puts the deadline at the start and the label at the end, and the label
        // wraps to a second line, 2dp below, when the row is too narrow.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(end = 8.dp),
            ) {
                // Decorative only, so it has no content description; the text beside it carries
                // the meaning.
                Icon(
                    Icons.Default.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(4.dp))
                // A null or unparseable dueAt becomes an empty string, so the sentence still
                // renders, only without a date; a parsed value is moved to the device zone and
                // given the short localized format.
                val due =
                    sla.dueAt?.let { raw ->
                        runCatching {
                            OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault())
                        }.getOrNull()
                    }?.format(
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT),
                    ).orEmpty()
                // Only kind "first_response" picks the first-response wording; any other kind,
                // null included, uses the resolution wording.
                val byWhat =
                    stringResource(
                        if (sla.kind == "first_response") R.string.sla_first_response_by else R.string.sla_resolution_by,
                        due,
                    )
                Text(
                    byWhat,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            SlaLabel(sla)
        }
        // Drawn thicker than the 6dp default and still omitted when the percent is null.
        SlaBar(sla, Modifier.padding(top = 6.dp), height = 8.dp)
    }
}
