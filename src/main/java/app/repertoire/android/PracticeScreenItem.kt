/*
 * Draws one lazy-list row for the piece at the given index, labelled with its status label if it
 * has one. A tap asks the model for the piece's practice instruments.
 */
package app.repertoire.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.PracticeScreenItem(
    index: Int,
    items: List<Piece>,
    model: RepertoireModel,
    choosing: MutableState<Piece?>,
) {
    val piece = items[index]
    PieceRow(piece, piece.status?.label) {
        val instruments = model.practiceInstruments(piece.id)
        // Two or more instruments store the piece in choosing; one starts practice with it, and
        // none passes null, since singleOrNull returns null for an empty list.
        if (instruments.size > 1) choosing.value = piece
        else model.startPractice(piece, instruments.singleOrNull())
    }
}
