/*
 * Supplies the clear icon and the button labels for the due date and due time pickers as stored
 * composable lambdas. The labels take a RowScope receiver so they can fill button content slots.
 */
package online.evdebex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import online.evdebex.app.R

internal object DueDateContent {
    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, stringResource(id = R.string.due_date_clear))
    }

    /**
     * Uses the platform's own OK string rather than an app resource, as confirmDateLabel does.
     */
    internal val confirmTimeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = android.R.string.ok))
    }

    /**
     * Only the time picker gets a clear label; the date labels cover confirm and cancel alone.
     */
    internal val clearTimeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.due_time_clear))
    }

    internal val cancelTimeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }

    internal val confirmDateLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = android.R.string.ok))
    }

    internal val cancelDateLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }
}
