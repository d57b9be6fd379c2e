package app.repertoire.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Accent color pair: one for light theme, one for dark theme. */
data class Accent(
    val label: String,
    val light: Color,
    val dark: Color,
    // A theme's own page colour; null keeps the standard light or dark background.
    val background: Color? = null,
) {
    /** The swatch colour shown for this theme in the list. */
    val argb: Int get() = light.toArgb()
}
