package app.repertoire.android

import org.json.JSONObject

/** Total practice seconds plus the practice session records. */
data class History(val total: Long, val records: List<PracticeRecord>) {
    /**
     * Unlike optInt, a missing total_seconds or sessions key throws JSONException.
     */
    constructor(json: JSONObject) : this(
        total = json.getLong("total_seconds"),
        records = json.getJSONArray("sessions").objects(::PracticeRecord),
    )
}
