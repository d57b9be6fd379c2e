/*
 * Part of the stand-in for the Repertoire JSON server (see ReplacementServer.kt): practice
 * sessions with experience, presence, practising together, encouragement, stats and history,
 * weekly learning plans and the practice assistant's smart-goal timelines.
 */
package app.repertoire.android.stubs

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class Session(val id: String, val user: Long, val piece: Long, val seconds: Long, val startBar: Int?, val endBar: Int?,
    val note: String?, val saved: Long, val day: Long, val response: JSONObject)
internal class Presence(val user: Long, val session: String, val piece: Long, val elapsed: Long, val updated: Long)
internal class Invitation(val from: Long, val to: Long, val session: String, val created: Long) { var status = "pending"; var resolved: Long? = null }
internal class Weekly(val goal: Int, val days: List<Int>)

internal fun Store.practice(me: User, c: Call): Any? {
    val b = c.body
    val key = me.id to (c.ids.firstOrNull() ?: 0)
    return when (c.route) {
        "GET practice/pieces/#/last-bars" -> sessions.lastOrNull { it.user == me.id && it.piece == key.second && (it.startBar != null || it.endBar != null) }
            ?.let { JSONObject().put("start_bar", it.startBar).put("end_bar", it.endBar) } ?: fail(404, "No earlier bars for this piece.")
        "POST practice" -> savePractice(me, b)
        "PUT practice/presence" -> {
            val session = b.text("session_id") ?: fail(400, "The practice session has no id.")
            presence.removeIf { it.user == me.id && it.session == session }
            presence += Presence(me.id, session, work(b.optLong("piece_id")).id, b.optLong("elapsed_seconds").coerceAtLeast(0), now())
            JSONObject()
        }
        "DELETE practice/presence" -> { presence.removeIf { it.user == me.id && it.session == b.text("session_id") }; JSONObject() }
        "GET practice/following" -> {
            // The app refreshes presence every 30 s while its timer runs, so older entries are stale.
            presence.removeIf { now() - it.updated > 90 }
            JSONArray(presence.filter { (me.id to it.user) in follows && !hidden(me.id, it.user) }.groupBy { it.user }.values.map { list ->
                val p = list.maxBy { it.updated }
                val u = users.getValue(p.user)
                JSONObject().put("id", u.id).put("name", u.name).put("user", musician(u, me))
                    .put("piece_id", p.piece).put("piece", piece(pieces.getValue(p.piece), u)).put("session_id", p.session)
                    .put("elapsed_seconds", p.elapsed + now() - p.updated).put("updated_at", p.updated)
            })
        }
        "GET practice/together" -> together(me)
        "POST practice/together" -> {
            val partner = other(me, b.optLong("user_id"))
            if (partner.id == me.id) fail(400, "Choose someone else to practice with.")
            val session = b.text("session_id") ?: fail(400, "The practice session has no id.")
            // A new invitation replaces any earlier one to the same musician.
            invitations.removeIf { it.from == me.id && it.to == partner.id }
            invitations += Invitation(me.id, partner.id, session, now())
            notify(partner, me, "invited you to practice together.")
            JSONObject()
        }
        "POST practice/together/accept" -> {
            val invitation = invitations.firstOrNull { it.from == b.optLong("user_id") && it.to == me.id && it.status == "pending" }
                ?: fail(404, "This invitation is no longer available.")
            invitation.status = "accepted"; invitation.resolved = now()
            JSONObject()
        }
        "DELETE practice/together" -> {
            // The inviter withdraws a pending invitation; otherwise the invitee declines one.
            val peer = b.optLong("user_id")
            if (!invitations.removeIf { it.from == me.id && it.to == peer && it.status == "pending" })
                invitations.firstOrNull { it.from == peer && it.to == me.id && it.status == "pending" }?.let { it.status = "declined"; it.resolved = now() }
            JSONObject()
        }
        "POST practice/encourage" -> {
            val target = other(me, b.optLong("user_id"))
            val text = b.text("text") ?: fail(400, "Write a few words of encouragement.")
            if (target.id == me.id || text.length > 200) fail(400, "Send a short message to another musician.")
            notify(target, me, "sent you encouragement: “$text”")
            JSONObject()
        }
        "GET practice/stats" -> stats(me, c)
        "GET practice/history" -> {
            val mine = sessions.asReversed().filter { it.user == me.id }.sortedByDescending { it.saved }
            JSONObject().put("total_seconds", mine.sumOf { it.seconds }).put("sessions", JSONArray(
                mine.drop(c.int("offset", 0, 0..Int.MAX_VALUE)).take(c.int("limit", 30, 1..100)).map { s ->
                    JSONObject().put("session_id", s.id).put("piece", piece(pieces.getValue(s.piece), me)).put("duration_seconds", s.seconds)
                        .put("saved_at", s.saved).put("start_bar", s.startBar).put("end_bar", s.endBar).put("note", s.note)
                }))
        }
        "GET learning-plans" -> plans(me, c)
        "PUT learning-plans/#" -> {
            work(key.second)
            if (b.isNull("weekly_goal")) weekly.remove(key) else {
                val goal = b.optInt("weekly_goal").takeIf { it in 1..7 } ?: fail(400, "Choose 1 to 7 days a week.")
                val days = b.optJSONArray("practice_days").ints().distinct().sorted()
                if (days.any { it !in 1..7 } || days.size > goal) fail(400, "Choose at most $goal practice days.")
                if (b.optBoolean("replace_assistant")) smart.remove(key)
                else if (key in smart) fail(409, "This piece has a smart goal. Replace it to set a weekly goal.")
                weekly[key] = Weekly(goal, days)
            }
            plans(me, c)
        }
        "GET practice-assistant" -> JSONArray(smart.filterKeys { it.first == me.id }.values)
        "GET practice-assistant/#" -> smart[key] ?: noPlan(work(key.second).id)
        "POST practice-assistant/#" -> {
            work(key.second)
            // A retried request (same request_id) gets the plan it already made.
            smart[key]?.takeIf { it.optString("request_id") == b.optString("request_id") && b.has("request_id") }
                ?: generate(key.second, b).also { state ->
                    smart[key]?.opt("approved_generation")?.let { state.put("approved_generation", it) }
                    smart[key] = state
                }
        }
        "PATCH practice-assistant/#" -> {
            if (b.optString("operation") != "approve") fail(400, "Unknown plan operation.")
            val state = smart[key] ?: fail(404, "There is no practice plan to approve.")
            val generated = state.getJSONObject("plan").getLong("generated_at")
            if (b.optDouble("generated_at") != generated.toDouble()) fail(409, "This plan has changed. Review it again.")
            // An approved smart goal takes the place of the weekly goal.
            weekly.remove(key)
            state.put("approved_generation", generated)
        }
        "DELETE practice-assistant/#" -> { smart.remove(key); noPlan(key.second) }
        else -> null
    }
}

private fun noPlan(piece: Long) = JSONObject().put("piece_id", piece).put("status", "none").put("available", true)

private fun Store.savePractice(me: User, b: JSONObject): JSONObject {
    val id = b.text("session_id") ?: fail(400, "The practice session has no id.")
    // The app resends a failed save with the same session id; it is stored once.
    sessions.firstOrNull { it.user == me.id && it.id == id }?.let { return it.response }
    val piece = work(b.optLong("piece_id")).id
    val seconds = b.optLong("duration_seconds")
    if (seconds !in 0..86_400) fail(400, "The practice duration isn’t valid.")
    val media = b.text("media")
    val mediaType = b.text("media_type")
    if (media != null && mediaType?.startsWith("audio/") != true) fail(400, "Only audio recordings can be attached.")
    val dayStart = b.optLong("local_day_start", now() - now() % 86_400)
    val at = now()
    val response = record(me, id, piece, seconds, b.positive("start_bar"), b.positive("end_bar"), b.text("note"), at, dayStart, b.optLong("local_day_end", dayStart + 86_400))
    if (b.optBoolean("publish")) {
        // Partners: whom this session invited, and whose invitation the caller accepted during it.
        val partners = invitations.filter { it.status == "accepted" && (it.from == me.id && it.session == id ||
            it.to == me.id && (it.resolved ?: 0) >= at - seconds - 300) }.mapNotNull { users[if (it.from == me.id) it.to else it.from]?.name }
        addPost(me, piece, seconds = seconds, note = b.text("note"), mediaType = media?.let { mediaType }, media = media, partners = partners.distinct(), at = at)
    }
    return response
}

/** Experience: a point a minute (at least one) and 10 more for the first session of the day on a piece. */
internal fun Store.record(u: User, id: String, piece: Long, seconds: Long, start: Int?, end: Int?, note: String?, at: Long,
    dayStart: Long, dayEnd: Long): JSONObject {
    val first = sessions.none { it.user == u.id && it.piece == piece && it.saved in dayStart until dayEnd }
    val before = experience(u.xp)
    if (seconds > 0) u.xp += (seconds / 60).toInt().coerceAtLeast(1) + if (first) 10 else 0
    val response = JSONObject().put("first_practice_today", first).put("experience_before", before).put("experience_after", experience(u.xp))
    sessions += Session(id, u.id, piece, seconds, start, end, note, at, dayStart, response)
    presence.removeIf { it.user == u.id && it.session == id }
    return response
}

private fun Store.together(me: User): JSONObject {
    // Answers stay visible for ten minutes so the inviter's 4-second poll sees them; unanswered ones lapse after an hour.
    invitations.removeIf { now() - (it.resolved ?: it.created) > if (it.status == "pending") 3_600 else 600 }
    return JSONObject().put("sent_invitations", JSONArray(invitations.filter { it.from == me.id }.map {
        JSONObject().put("id", it.to).put("name", users[it.to]?.name ?: "").put("session_id", it.session).put("status", it.status)
            .put("created_at", it.created).put("resolved_at", it.resolved)
    })).put("received_invitations", JSONArray(invitations.filter { it.to == me.id && it.status == "pending" }.mapNotNull { i ->
        users[i.from]?.let { JSONObject().put("id", it.id).put("name", it.name).put("user", musician(it, me)).put("session_id", i.session)
            .put("status", i.status).put("created_at", i.created) }
    }))
}

private fun Store.stats(me: User, c: Call): JSONObject {
    val count = c.int("days", 7, 1..366)
    val zone = runCatching { ZoneId.of(c.query["timezone"]) }.getOrDefault(ZoneOffset.UTC)
    val today = LocalDate.now(zone)
    val from = today.minusDays(count - 1L)
    val window = sessions.filter { it.user == me.id }.map { it to Instant.ofEpochSecond(it.saved).atZone(zone).toLocalDate() }
        .filter { it.second in from..today }
    return JSONObject().put("days", JSONArray((0 until count).map { offset -> from.plusDays(offset.toLong()).let { day ->
        JSONObject().put("date", day.toString()).put("duration_seconds", window.filter { it.second == day }.sumOf { it.first.seconds })
    } })).put("top_pieces", JSONArray(window.groupBy { it.first.piece }.mapValues { e -> e.value.sumOf { it.first.seconds } }
        .entries.sortedByDescending { it.value }.take(5).map {
            JSONObject().put("piece", piece(pieces.getValue(it.key), me)).put("duration_seconds", it.value)
        }))
}

/** All weekly plans, counting distinct practice days (by the app's local day) inside the asked week. */
private fun Store.plans(me: User, c: Call): JSONArray {
    val start = c.query["week_start"]?.toLongOrNull() ?: (now() - 7 * 86_400)
    val end = c.query["week_end"]?.toLongOrNull() ?: (start + 7 * 86_400)
    return JSONArray(weekly.filterKeys { it.first == me.id }.map { (key, plan) ->
        JSONObject().put("piece_id", key.second).put("weekly_goal", plan.goal).put("practice_days", JSONArray(plan.days))
            .put("weekly_sessions", sessions.filter { it.user == me.id && it.piece == key.second && it.saved in start until end }.map { it.day }.distinct().size)
    })
}

// --- practice assistant ------------------------------------------------------------------------

/**
 * Dates every chosen weekday from the start date up to the deadline, then splits the bars of each
 * part over its learning sessions, with a review every fourth session and run-throughs at the end.
 */
private fun Store.generate(piece: Long, b: JSONObject): JSONObject {
    val start = runCatching { LocalDate.parse(b.optString("start_date")) }.getOrElse { LocalDate.now() }
    val deadline = runCatching { LocalDate.parse(b.optString("deadline")) }.getOrNull()
    if (deadline == null || !deadline.isAfter(start) || deadline.isAfter(start.plusDays(366))) fail(400, "Choose a deadline within the next year.")
    val days = b.optJSONArray("practice_days").ints().toSortedSet()
    if (days.isEmpty() || days.any { it !in 1..7 }) fail(400, "Choose your practice days.")
    val minutes = b.optInt("minutes_per_session").takeIf { it in 5..120 } ?: fail(400, "Choose 5 to 120 minutes per session.")
    val total = b.optInt("total_bars").takeIf { it in 1..2_000 } ?: fail(400, "Enter the number of bars, from 1 to 2000.")
    // Calendar numbering: Sunday 1 … Saturday 7.
    val dates = generateSequence(start) { it.plusDays(1) }.takeWhile { it.isBefore(deadline) }.filter { it.dayOfWeek.value % 7 + 1 in days }.toList()
    if (dates.isEmpty()) fail(400, "Choose a practice day before your deadline.")
    val named = b.optJSONArray("instruments").objects()
    val parts = if (named.isNotEmpty()) named.map { (it.text("name") ?: fail(400, "Name each instrument.")) to it.optInt("start_bar", 1) }
        else listOf(null to b.optInt("start_bar", 1))
    if (parts.any { it.second !in 1..total }) fail(400, "Start bars must be between 1 and $total.")
    val sheets = b.opt("sheet_music")
    val planned = parts.map { (name, from) ->
        val sheet = if (sheets is JSONObject) sheets.optString(name.orEmpty()) else sheets as? String
        JSONObject().put("instrument", name).put("start_bar", from).put("sessions", JSONArray(timeline(dates, from, total, minutes, density(sheet))))
    }
    // Each generation gets a new, strictly increasing number; approval must name the current one.
    generation = maxOf(now(), generation + 1)
    val weekdays = days.joinToString { DayOfWeek.of((it + 5) % 7 + 1).getDisplayName(TextStyle.SHORT, Locale.ENGLISH) }
    val plan = JSONObject().put("generated_at", generation).put("deadline", deadline.toString())
        .put("summary", "${dates.size} sessions of $minutes min on $weekdays until $deadline, learning bars ${parts.minOf { it.second }}–$total.")
        .put("parts", JSONArray(planned)).put("sessions", planned.first().getJSONArray("sessions"))
    val settings = JSONObject(b.toString()).apply { remove("sheet_music"); remove("request_id") }
    return JSONObject().put("piece_id", piece).put("status", "ready").put("available", true).put("request_id", b.text("request_id"))
        .put("plan", plan).put("settings", settings)
}

/** Notes per bar from the app's transcription ("Bar 12: C4:quarter +E4:quarter …"). */
private fun density(sheet: String?): Map<Int, Int> = sheet.orEmpty().lines().mapNotNull { line ->
    Regex("^Bar (\\d+):(.*)").find(line.trim())?.let { it.groupValues[1].toInt() to it.groupValues[2].split(' ').count(String::isNotBlank) }
}.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }

private fun timeline(dates: List<LocalDate>, from: Int, total: Int, minutes: Int, notes: Map<Int, Int>): List<JSONObject> {
    val runs = if (dates.size >= 3) (dates.size / 6).coerceAtLeast(1) else 0
    val early = dates.size - runs
    val actions = List(early) { if (early >= 4 && it % 4 == 3) "review" else "learn" } + List(runs) { "runThrough" }
    val learns = actions.count { it == "learn" }
    // Dense bars weigh more, so chunks of a busy passage are shorter.
    val reach = (from..total).map { 1.0 + (notes[it] ?: 0) / 8.0 }.runningReduce(Double::plus)
    var learned = from - 1
    var chunk = 0
    return actions.mapIndexed { i, planned ->
        var action = planned
        var first = from
        var last = total
        if (action == "learn") {
            chunk++
            val end = from + reach.indexOfFirst { it >= reach.last() * chunk / learns - 1e-9 }
            // More sessions than bars: a session with nothing new left reviews instead.
            if (end <= learned) action = "review" else { first = learned + 1; last = end; learned = end }
        }
        if (action == "review") last = learned.coerceAtLeast(from)
        if (action == "runThrough") first = 1
        session(dates[i], action, first, last, minutes)
    }
}

private fun session(date: LocalDate, action: String, first: Int, last: Int, minutes: Int): JSONObject {
    val warm = (minutes / 6).coerceAtLeast(2)
    val main = (minutes - warm) * 2 / 3
    val bars = "bars $first–$last"
    val (focus, steps) = when (action) {
        "learn" -> "Learn $bars." to listOf("Slow practice" to "Play $bars slowly, a few bars at a time, until each is clean twice in a row.",
            "Connect" to "Join the new bars to the bar before them and play through at a steady tempo.")
        "review" -> "Review $bars." to listOf("Review" to "Play $bars at a comfortable tempo and mark any slips.",
            "Trouble spots" to "Repeat the marked spots slowly, then play them in context.")
        else -> "Run through the whole piece." to listOf("Run-through" to "Play $bars without stopping, as in a performance.",
            "Polish" to "Fix the weakest passage from the run-through.")
    }
    return JSONObject().put("date", date.toString()).put("action", action).put("start_bar", first).put("end_bar", last)
        .put("minutes", minutes).put("focus", focus).put("instruction", steps[0].second).put("activities", JSONArray(listOf(
            JSONObject().put("title", "Warm-up").put("minutes", warm).put("instruction", "Play slow scales and a passage you already know."),
            JSONObject().put("title", steps[0].first).put("minutes", main).put("instruction", steps[0].second),
            JSONObject().put("title", steps[1].first).put("minutes", minutes - warm - main).put("instruction", steps[1].second))))
}
