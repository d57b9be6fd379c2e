package app.repertoire.android

import androidx.compose.ui.graphics.Color

/** Accent color pair: one for light theme, one for dark theme. */
data class Accent(
    val label: String,
    val light: Color,
    val dark: Color,
)
