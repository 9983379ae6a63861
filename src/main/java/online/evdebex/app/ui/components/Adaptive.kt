package online.evdebex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Maksimum lebar konten mobile. Di balik batas ini, layar lebar (tablet/laptop) jadi lega
 *  alih-alih kolom selebar monitor. */
val MaxContentWidth = 720.dp

/** Lebar minimum supaya layout dua-panel ditampilkan. */
val TwoPaneMinWidth = 840.dp

/** Tinggi app bar yang mengakomodasi font scale. Sampai fontScale 1.15 tingginya 64 dp; di atas
 *  itu tinggi toolbar di-scale mengikuti font scale (dibatasi 1.6× agar tak terlalu menghabiskan layar). */
@Composable
fun appBarHeight(): Dp {
    val fontScale = LocalDensity.current.fontScale
    // Example: fontScale 1.3 gives 64 × 1.3 = 83.2 dp, and 2.0 is capped to 64 × 1.6 = 102.4 dp.
    // Just above 1.15 the height jumps from 64 dp to about 73.6 dp, not smoothly.
    return if (fontScale <= 1.15f) 64.dp else (64.dp * fontScale.coerceAtMost(1.6f))
}

/** Pemilih aksi/filter yang ramah mobile: tombol chip yang membuka menu dropdown.
 *
 *  @param title judul menu, juga dipakai untuk aksesibilitas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> MenuChip(
    title: String,
    value: T,
    label: String,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // The Box anchors the DropdownMenu to the chip's position. Without it the menu would lose its
    // anchor.
    Box {
        // Open/closed state is local to this call. It resets to closed when the chip leaves
        // composition.
        var expanded by remember { mutableStateOf(false) }
        // The icons pass null descriptions because this semantics block announces "title: label".
        // That keeps screen readers from reading the chip twice.
        AssistChip(
            onClick = { expanded = true },
            label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) },
            leadingIcon = icon?.let { vector -> { Icon(vector, null, modifier = Modifier.size(18.dp)) } },
            enabled = enabled,
            trailingIcon = MenuChipContent.dropDownIcon,
            modifier = Modifier.semantics { contentDescription = "$title: $label" },
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The title is a plain Text header, so it is not selectable and never triggers
            // onSelect.
            Text(
                title,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Options are compared with equals. Picking the current value only closes the menu and
            // never calls onSelect. If several options equal value, each one shows the check mark.
            options.forEach { (option, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        expanded = false
                        if (option != value) onSelect(option)
                    },
                    leadingIcon = if (option == value) {
                        MenuChipContent.selectedIcon
                    } else {
                        null
                    },
                )
            }
        }
    }
}
