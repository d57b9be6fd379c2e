/*
 * Holds one musician's profile as read from JSON. Values can be built directly, or through the
 * secondary constructor that maps each JSON key onto a field.
 */
package app.repertoire.android

import org.json.JSONObject

data class Musician(
    val id: Long, val name: String, val instrument: String, val bio: String, val `public`: Boolean,
    val following: Boolean, val followerCount: Int, val followingCount: Int, val pieceCount: Int?,
    val unlocked: Boolean, val avatar: String?, val experience: Experience? = null,
    val region: String = "", val banner: String? = null, val bannerOpacity: Double = 0.22,
) {
    /**
     * Only id and name are required: getLong and getString throw JSONException when they are
     * missing. The opt calls fall back to an empty string, false, 0, or 0.22 for banner opacity,
     * matching the primary defaults. A missing experience object leaves experience null.
     */
    constructor(json: JSONObject) : this(
        id = json.getLong("id"),
        name = json.getString("name"),
        instrument = json.optString("instrument"),
        bio = json.optString("bio"),
        `public` = json.optBoolean("is_public"),
        following = json.optBoolean("is_following"),
        followerCount = json.optInt("followers"),
        followingCount = json.optInt("following"),
        pieceCount = json.number("piece_count")?.toInt(),
        unlocked = json.optBoolean("social_unlocked"),
        avatar = json.string("avatar_version"),
        experience = json.optJSONObject("experience")?.let(::Experience),
        region = json.optString("region"),
        banner = json.string("banner_version"),
        bannerOpacity = json.optDouble("banner_opacity", 0.22),
    )
}
