/*
 * Holds one piece's weekly practice plan, parsed from a JSON object.
 */
package app.repertoire.android

import org.json.JSONObject

data class WeeklyPlan(
    val pieceId: Long,
    val goal: Int,
    val sessions: Int,
    val days: Set<Int>,
) {
    /**
     * getLong throws when piece_id is absent, while optInt falls back to 0.
     */
    constructor(data: JSONObject) : this(
        data.getLong("piece_id"),
        data.optInt("weekly_goal"),
        data.optInt("weekly_sessions"),
        data.optJSONArray("practice_days").ints().toSet(),
    )
}
