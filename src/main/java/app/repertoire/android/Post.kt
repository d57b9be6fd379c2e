/*
 * Holds one feed post read from JSON, with its Musician and Piece built from nested objects by
 * their own JSON constructors.
 */
package app.repertoire.android

import org.json.JSONObject

data class Post(
    val id: Long,
    val user: Musician,
    val piece: Piece,
    val status: Status?,
    val created: Double,
    val score: Double?,
    val likes: Int,
    val liked: Boolean,
    val comments: Int,
    val seconds: Long?,
    val note: String?,
    val media: String?,
    val partners: List<String>
) {
    /**
     * id, created_at, user and piece are required, and a missing one throws JSONException. Counts
     * and liked fall back to 0 and false, and partners becomes an empty list when
     * practice_partners is absent or not an array.
     */
    constructor(json: JSONObject) : this(
        id = json.getLong("id"),
        user = Musician(json.getJSONObject("user")),
        piece = Piece(json.getJSONObject("piece")),
        status = Status.from(json.optString("status")),
        created = json.getDouble("created_at"),
        score = json.number("score"),
        likes = json.optInt("like_count"),
        liked = json.optBoolean("is_liked"),
        comments = json.optInt("comment_count"),
        seconds = json.number("practice_seconds")?.toLong(),
        note = json.string("note"),
        media = json.string("media_type"),
        partners = json.optJSONArray("practice_partners")?.strings() ?: emptyList()
    )
}
