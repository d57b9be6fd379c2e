package app.repertoire.android

/**
 * One top-level instance is reused instead of a new lambda per use.
 */
private val pieceIdReference: (Piece) -> Long = Piece::id
