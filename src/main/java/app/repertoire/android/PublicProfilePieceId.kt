/*
 * Reduces a piece to its Long id.
 */
package app.repertoire.android

internal class PublicProfilePieceId : (Piece) -> Long {
    override fun invoke(piece: Piece): Long = piece.id
}
