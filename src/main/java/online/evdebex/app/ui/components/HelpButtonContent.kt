/*
 * Provides a help icon and a close label as stored composable lambdas, each looking up its text
 * from string resources when composed.
 */
package online.evdebex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import online.evdebex.app.R

internal object HelpButtonContent {
    /**
     * The auto-mirrored icon flips in right-to-left layouts.
     */
    internal val helpIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.HelpOutline, stringResource(id = R.string.help))
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.close))
    }
}
