/*
 * Holds two composable lambdas that draw the attach and remove icons, each with a localized
 * content description, so callers can pass them into slots instead of building icons inline.
 */
package online.evdebex.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import online.evdebex.app.R

internal object AttachmentPickerContent {
    internal val attachIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AttachFile, stringResource(id = R.string.attach_file))
    }

    /**
     * Sized to a fixed 16 dp, unlike the attach icon, which keeps Icon's default size.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, stringResource(id = R.string.remove), Modifier.size(16.dp))
    }
}
