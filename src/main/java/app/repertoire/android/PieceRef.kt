/*
 * Property reference to Piece's id, usable as a function.
 */
package app.repertoire.android

private val pieceIdRef = Piece::id
