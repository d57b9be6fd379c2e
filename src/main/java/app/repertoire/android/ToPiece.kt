package app.repertoire.android

import org.json.JSONObject

// Constructor reference that loadSession uses to turn JSON objects into pieces.
internal val toPiece: (JSONObject) -> Piece = ::Piece
