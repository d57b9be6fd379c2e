/*
 * Keeps a property reference to Piece's id, usable as a selector.
 */
package app.repertoire.android

private val pieceId = Piece::id
