package online.evdebex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import online.evdebex.app.EvdeBexApplication
import online.evdebex.app.R
import online.evdebex.app.update.AppUpdater
import online.evdebex.app.update.UpdateState

/** The application's updater. */
@Composable
fun appUpdater(): AppUpdater = (LocalContext.current.applicationContext as EvdeBexApplication).updater

/** Blocks the app while this version is below the release's minimum. */
@Composable
fun UpdateRequiredScreen() {
    val updater = appUpdater()
    val state by updater.state.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.update_required_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.update_required_text), style = MaterialTheme.typography.bodyMedium)
        UpdateProgress(state)
        Button(
            onClick = { updater.update() },
            enabled = !state.downloading,
            content = UpdateUiContent.requiredUpdateNowLabel,
        )
    }
}

/** The optional update: shown while a release is available, not dismissed and not required. */
@Composable
fun UpdatePrompt() {
    val updater = appUpdater()
    val state by updater.state.collectAsStateWithLifecycle()
    val release = state.available ?: return
    if (state.dismissed || state.required) return
    AlertDialog(
        onDismissRequest = { if (!state.downloading) updater.later() },
        title = { Text(stringResource(R.string.update_available, release.versionName.orEmpty())) },
        text = { Column { UpdateProgress(state) } },
        confirmButton = {
            TextButton(
                onClick = { updater.update() },
                enabled = !state.downloading,
                content = UpdateUiContent.promptUpdateNowLabel,
            )
        },
        // The close icon is labelled update_later.
        dismissButton = {
            IconButton(
                onClick = { updater.later() },
                enabled = !state.downloading,
                content = UpdateUiContent.laterIcon,
            )
        },
    )
}

/** Download progress and the last error, if any. */
@Composable
private fun UpdateProgress(state: UpdateState) {
    if (state.downloading) {
        LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
    }
    state.error?.let {
        Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
}
