package online.evdebex.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import online.evdebex.app.R
import online.evdebex.app.data.ApiException

/** The server's message, else the network or unknown error text. */
@Composable
fun errorText(error: ApiException): String =
    error.error.message.takeIf { it.isNotBlank() }
        ?: stringResource(if (error.isNetwork) R.string.error_network else R.string.error_unknown)
