/*
 * Holds fixed composable content for the score view: icons with content descriptions, RowScope
 * button texts, and one text without a receiver.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val partVolumesIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Tune, contentDescription = "Part volumes")
}
/**
 * The zoom-out glyph is paired with more bars per row, and ZoomIn below is paired with fewer.
 */
internal val moreBarsPerRowIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ZoomOut, contentDescription = "More bars per row")
}
internal val fewerBarsPerRowIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ZoomIn, contentDescription = "Fewer bars per row")
}
internal val retryScoreTextButton: @Composable RowScope.() -> Unit = { Text("Retry score") }
internal val doneTextButton: @Composable RowScope.() -> Unit = { Text("Done") }
/**
 * Has no RowScope receiver, so it fits slots that take no receiver, unlike the button texts above.
 */
internal val partVolumesText: @Composable () -> Unit = { Text("Part volumes") }
