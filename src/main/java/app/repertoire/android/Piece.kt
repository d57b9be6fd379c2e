/*
 * Holds one repertoire piece read from a JSON object by the secondary constructor, and derives
 * text for display (subtitle) and matching (searchWords).
 */
package app.repertoire.android

import org.json.JSONObject

data class Piece(
    val id: Long,
    val title: String,
    val composer: String,
    val catalogue: String,
    val instrumentation: String,
    val status: Status?,
    val rating: Rating?,
    val order: Long,
    val updated: Double,
    val score: Double?,
    val difficulty: Int? = null,
    val practiceSeconds: Long = 0
) {
    /**
     * getLong and getString throw JSONException when id, title or composer is missing. A
     * played_rating that matches no Rating key leaves rating null, and a missing played_order
     * becomes Long.MAX_VALUE.
     */
    constructor(json: JSONObject) : this(
        id = json.getLong("id"),
        title = json.getString("title"),
        composer = json.getString("composer"),
        catalogue = json.optString("catalogue"),
        instrumentation = json.optString("instrumentation"),
        status = Status.from(json.optString("status")),
        rating = Rating.entries.firstOrNull { it.key == json.optString("played_rating") },
        order = json.optLong("played_order", Long.MAX_VALUE),
        updated = json.optDouble("updated_at", 0.0),
        score = json.number("score"),
        difficulty = json.positiveInt("difficulty"),
        practiceSeconds = json.optLong("practice_seconds")
    )

    /** Words of the text fields, built on first use. */
    val searchWords: List<String> by lazy { words("$title $composer $catalogue $instrumentation") }

    /**
     * Skips blank parts, so composer "Bach" with an empty catalogue gives "Bach", while "Bach" and
     * "BWV 1007" give "Bach · BWV 1007".
     */
    val subtitle: String get() = listOf(composer, catalogue).filter { it.isNotBlank() }.joinToString(" · ")
}
