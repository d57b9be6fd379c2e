/*
 * Function reference that returns a piece's id as a Long.
 */
package app.repertoire.android

internal val pieceIdReference: (Piece) -> Long = Piece::id
