/*
 * The back stack of pages over the tabs, and the colours the app is drawn in.
 */
package app.repertoire.android

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/** Opening the page already on top does not stack it twice. */
fun repertoirePush(stack: SnapshotStateList<Page>, page: Page) {
    if (stack.lastOrNull() != page) stack.add(page)
}

fun repertoirePop(stack: SnapshotStateList<Page>) {
    stack.removeLastOrNull()
}

class ThemeUi(accent: Int) {
    var accent by mutableIntStateOf(accent)
    var dark by mutableStateOf(false)
    var theme by mutableStateOf(lightColorScheme())
}

/** Recolours theme with the accent at index: the darker colour leads in light mode, the lighter in dark. */
fun applyAccent(ui: ThemeUi, index: Int, dark: Boolean, theme: ColorScheme) {
    val accent = themes[index.coerceIn(0, themes.lastIndex)]
    val (primary, container) = if (dark) accent.dark to accent.light else accent.light to accent.dark
    val (on, onContainer) = if (dark) Color.Black to Color.White else Color.White to Color.Black
    ui.accent = index
    ui.dark = dark
    ui.theme = theme.copy(primary = primary, onPrimary = on, primaryContainer = container, onPrimaryContainer = onContainer,
        secondary = primary, onSecondary = on, secondaryContainer = container, onSecondaryContainer = onContainer,
        tertiary = primary, surfaceTint = primary, background = accent.background ?: theme.background)
}
