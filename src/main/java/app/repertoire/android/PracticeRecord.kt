/*
 * Holds one practice entry, which the secondary constructor builds from JSON.
 */
package app.repertoire.android

import org.json.JSONObject

data class PracticeRecord(
    val piece: Piece,
    val seconds: Long,
    val savedAt: Double?,
    val startBar: Int?,
    val endBar: Int?,
    val note: String?
) {
    /**
     * getJSONObject and getLong throw JSONException when piece or duration_seconds is missing or
     * has the wrong type.
     */
    constructor(json: JSONObject) : this(
        piece = Piece(json.getJSONObject("piece")),
        seconds = json.getLong("duration_seconds"),
        savedAt = json.number("saved_at"),
        startBar = json.positiveInt("start_bar"),
        endBar = json.positiveInt("end_bar"),
        note = json.string("note")
    )
}
