/*
 * Holds composable content lambdas for update prompts, with two button labels and a dismiss icon,
 * each reading its text from string resources when composed.
 */
package online.evdebex.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import online.evdebex.app.R

public object UpdateUiContent {
    internal val requiredUpdateNowLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_now))
    }

    /**
     * The update_later string is the close icon's content description, which accessibility
     * services read.
     */
    internal val laterIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close,
                stringResource(R.string.update_later))
    }

    /**
     * Shows the same text as requiredUpdateNowLabel but is a separate value, so either can change
     * alone.
     */
    internal val promptUpdateNowLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_now))
    }
}
