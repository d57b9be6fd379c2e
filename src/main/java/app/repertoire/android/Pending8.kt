package app.repertoire.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun PlanPage(model: RepertoireModel, piece: Piece, showTimeline: Boolean, open: (Page) -> Unit, back: () -> Unit) { Text(piece.title) }
