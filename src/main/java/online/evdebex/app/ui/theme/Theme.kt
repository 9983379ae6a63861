/*
 * Builds the app's Material 3 theme and matching note-card colours from one light or dark
 * decision. EvdeBexTheme turns mode into a dark flag and uses it three ways: it sets the system
 * bar icon appearance, provides DarkNote or LightNote through LocalNoteColors, and gives
 * MaterialTheme DarkColors or LightColors. Content inside it therefore sees the same choice in
 * both MaterialTheme.colorScheme and LocalNoteColors.current.
 */
package online.evdebex.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.compose.runtime.SideEffect

private val Blue = Color(0xFF2563EB)
private val BlueLight = Color(0xFF93C5FD)

private val LightColors = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF1E3A8A),
    background = Color(0xFFF8FAFC),
    surface = Color.White,
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF475569),
    outline = Color(0xFFCBD5E1),
)

/**
 * Only four roles are set here; every other role keeps the darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = BlueLight,
    onPrimary = Color(0xFF0B1F4D),
    primaryContainer = Color(0xFF1E3A8A),
    onPrimaryContainer = Color(0xFFDBEAFE),
)

// Note card colours for the light and dark themes.
private val LightNote = NoteColors(
    container = Color(0xFFFEF3C7),
    content = Color(0xFF422006),
    label = Color(0xFF92400E),
)

private val DarkNote = NoteColors(
    container = Color(0xFF451A03),
    content = Color(0xFFFEF3C7),
    label = Color(0xFFFCD34D),
)

/**
 * LightNote is the fallback when no provider encloses the reader.
 */
val LocalNoteColors = staticCompositionLocalOf { LightNote }

/**
 * App theme. [mode] is one of `auto` (follow system), `light`, or `dark`.
 */
@Composable
fun EvdeBexTheme(mode: String = "auto", content: @Composable () -> Unit) {
    // Any other string, including an empty or misspelled one, follows the system setting.
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }

    val view = LocalView.current
    // Skipped in edit mode, such as previews.
    if (!view.isInEditMode) {
        // Keep the status/navigation bar icons legible: dark icons on a light surface,
        // light icons on a dark one.
        SideEffect {
            // If the context is not an Activity, the bars are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }

    CompositionLocalProvider(LocalNoteColors provides if (dark) DarkNote else LightNote) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            content = content,
        )
    }
}
