/*
 * Draws one piece row of a lazy list, chosen by index. A tap on the row opens that piece's details
 * page through a handler that is remembered per open callback and piece.
 */
package app.repertoire.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PublicProfileItem(
    private val items: List<Piece>,
    private val open: (Page) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val piece = items[index]
        val openDetails = remember(open, piece) { PublicProfileDetailsOpen(open, piece) }
        PieceRow(piece = piece, onClick = openDetails)
    }
}
