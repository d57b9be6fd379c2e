/*
 * Reads experience, level and level progress from JSON; optInt turns missing fields into zero.
 */
package app.repertoire.android

import org.json.JSONObject

data class Experience(val xp: Int, val level: Int, val progress: Int, val required: Int) {
    /**
     * Required is at least 1.
     */
    constructor(data: JSONObject) : this(
        xp = data.optInt("xp"),
        level = data.optInt("level"),
        progress = data.optInt("level_xp"),
        required = data.optInt("next_level_xp").coerceAtLeast(1),
    )
}
