package app.repertoire.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun ManualPage() { Text("Manual") }
