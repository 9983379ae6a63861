/*
 * Holds the dropdown arrow and the selected check icons for menu chips as composable lambdas.
 */
package online.evdebex.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object MenuChipContent {
    /**
     * Both icons pass a null content description, so screen readers skip them; only the arrow is
     * shrunk to 18 dp.
     */
    internal val dropDownIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowDropDown, null, Modifier.size(18.dp))
    }

    internal val selectedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, null)
    }
}
