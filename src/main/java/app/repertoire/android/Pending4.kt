package app.repertoire.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun LibraryTab(model: RepertoireModel, open: (Page) -> Unit, search: () -> Unit) { Text("My Repertoire") }
@Composable fun SearchTab(model: RepertoireModel, open: (Page) -> Unit) { Text("Search") }
@Composable fun DetailsPage(model: RepertoireModel, piece: Piece, open: (Page) -> Unit, back: () -> Unit) { Text(piece.title) }
@Composable fun AddPieceDialog(model: RepertoireModel, open: (Page) -> Unit, dismiss: () -> Unit) { }
