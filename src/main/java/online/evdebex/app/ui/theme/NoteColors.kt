package online.evdebex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colours for note cards.
 *
 * `container` is the card's background fill; `content` is the text colour rendered on
 * top of that fill; `label` is the accent tint used for the note's label.
 */
data class NoteColors(
    val container: Color,
    val content: Color,
    val label: Color,
)
