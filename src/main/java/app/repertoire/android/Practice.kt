package app.repertoire.android

import android.os.SystemClock
import org.json.JSONObject

/**
 * Elapsed time is kept in whole seconds: accumulated time plus the running span since started,
 * when started is set.
 */
data class Practice(
    val id: String,
    val pieceId: Long,
    val title: String,
    val composer: String,
    val accumulated: Long = 0,
    val started: Long? = SystemClock.elapsedRealtime(),
    /** Wall-clock companion used when the monotonic clock is behind the recorded start. */
    val wallStart: Long? = System.currentTimeMillis(),
    val saving: Boolean = false,
    val instrument: String? = null,
    val startBar: Int? = null,
    val endBar: Int? = null,
    val withoutScore: Boolean = false,
    val note: String = "",
    /** Off by default. */
    val publish: Boolean = false,
    val partnerId: Long? = null,
    val attachment: String? = null) {
    /** Monotonic while the clock allows it; wall-clock-derived when the monotonic clock is behind the start. */
    fun elapsed(now: Long = SystemClock.elapsedRealtime()): Long =
        started?.let {
            // A current reading below the recorded start means the monotonic clock went backwards,
            // so the span is measured on the wall clock from wallStart instead.
            val delta = if (now >= it) now - it else {
                System.currentTimeMillis() - (wallStart ?: 0)
            }
            // The span is in milliseconds and whole seconds are dropped. For example, 60
            // accumulated plus 2500 ms gives 62. A negative span counts as 0.
            accumulated + delta.coerceAtLeast(0) / 1000
        } ?: accumulated

    /**
     * Folds the running time into accumulated and clears both starts, so elapsed() then returns
     * accumulated unchanged.
     */
    fun freeze() =
        copy(accumulated = elapsed(), started = null, wallStart = null)

    fun encode() = json("id" to id, "piece" to pieceId, "title" to title, "composer" to composer,
        "accumulated" to accumulated, "started" to started, "wall_start" to wallStart,
        "saving" to saving, "instrument" to instrument, "start_bar" to startBar,
        "end_bar" to endBar, "without_score" to withoutScore, "note" to note,
        "publish" to publish, "partner_id" to partnerId, "attachment" to attachment)

    companion object {
        // An explicit or missing null start stays null. A partner_id of 0 or less, or a missing
        // one, becomes null.
        fun decode(json: JSONObject) = Practice(
            id = json.getString("id"),
            pieceId = json.getLong("piece"),
            title = json.getString("title"),
            composer = json.getString("composer"),
            accumulated = json.getLong("accumulated"),
            started = if (json.isNull("started")) null else json.optLong("started"),
            wallStart = if (json.isNull("wall_start")) null else json.optLong("wall_start"),
            saving = json.optBoolean("saving"),
            instrument = json.string("instrument"),
            startBar = json.positiveInt("start_bar"),
            endBar = json.positiveInt("end_bar"),
            withoutScore = json.optBoolean("without_score"),
            note = json.string("note").orEmpty(),
            publish = json.optBoolean("publish"),
            partnerId = json.optLong("partner_id").takeIf { it > 0 },
            attachment = json.string("attachment"))
    }
}
