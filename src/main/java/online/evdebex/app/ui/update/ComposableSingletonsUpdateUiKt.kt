package online.evdebex.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import online.evdebex.app.R

@Suppress("UNUSED", "ObjectPropertyName", "ClassName")
public object `ComposableSingletons$UpdateUiKt` {
    /**
     * Each lambda captures nothing, so one shared instance per slot is kept here instead of a new
     * one on each use.
     */
    internal val `lambda$1394608469`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_now))
    }

    /**
     * Close icon, with the "update later" string as its content description.
     */
    internal val `lambda$_2144992587`: @Composable () -> Unit = {
        Icon(Icons.Default.Close,
                stringResource(R.string.update_later))
    }

    internal val `lambda$2111847342`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_now))
    }
}
