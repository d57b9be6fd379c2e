/*
 * Renders one Piece from an untyped list as a row whose callback opens that piece's details page.
 */
package app.repertoire.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable internal fun LazyItemScope.PieceItem(items: List<*>, index: Int, open: (Page) -> Unit) {
    val piece = items[index] as Piece
    PieceRow(piece, null, piece.score, false) { open(Page.Details(piece)) }
}
