/*
 * Provides RowScope button content that always shows the fixed text "Turn off".
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val turnOffTextButton: @Composable RowScope.() -> Unit = { Text("Turn off") }
