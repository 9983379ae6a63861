package online.evdebex.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Help icon that opens a dialog with [titleRes] and [textRes]. The icon and the close label are the
 * shared lambdas of HelpButtonContent, so this file declares none of its own.
 */
@Composable
fun HelpButton(@StringRes titleRes: Int, @StringRes textRes: Int, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    IconButton(
        onClick = { open = true },
        modifier = modifier,
        content = HelpButtonContent.helpIcon,
    )
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(stringResource(titleRes)) },
            text = { Text(stringResource(textRes)) },
            confirmButton = {
                TextButton(
                    onClick = { open = false },
                    content = HelpButtonContent.closeLabel,
                )
            },
        )
    }
}
