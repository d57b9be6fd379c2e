/*
 * Helpers for practice-plan screens: epoch-second bounds of the current local week, the bar a
 * player should have reached in an approved plan, and a capped weekday picker. The plan lookup
 * only reads a plan whose generation matches the approved one, picks the instrument's part, and
 * takes the highest end bar among its sessions dated up to today.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list rather than failing.
 */
internal fun JSONArray?.ints(): List<Int> {
    if (this == null) return emptyList()
    return List(length()) { getInt(it) }
}

// Start and end (epoch seconds) of the current week, based on the locale's first day of week.
fun weekQuery(): Map<String, String> {
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val calendar = Calendar.getInstance()
    // Calendar numbers days Sunday=1 to Saturday=7; Wednesday (4) with Monday (2) first gives
    // (4-2+7)%7 = 2 days back, and the +7 keeps Sunday positive: (1-2+7)%7 = 6.
    val start = today.minusDays(((calendar.get(Calendar.DAY_OF_WEEK) - calendar.firstDayOfWeek + 7) % 7).toLong())
    return mapOf(
        "week_start" to start.atStartOfDay(zone).toEpochSecond().toString(),
        "week_end" to start.plusDays(7).atStartOfDay(zone).toEpochSecond().toString()
    )
}

// Highest end bar of the approved plan's sessions up to today, for the given instrument's part.
fun targetFor(data: JSONObject, instrument: String?): Int? {
    val plan = data.optJSONObject("plan") ?: return null
    if (data.number("approved_generation") != plan.number("generated_at")) return null
    val parts = plan.optJSONArray("parts")?.objects { it } ?: emptyList()
    // Falls back to the first part, then to the plan itself when it has no parts.
    val part = parts.firstOrNull { it.string("instrument") == instrument } ?: parts.firstOrNull() ?: plan
    val sessions = part.optJSONArray("sessions")?.objects { it } ?: emptyList()
    val today = LocalDate.now().toString()
    // ISO date strings compare lexically in date order; a missing date reads as empty and counts
    // as past.
    return sessions.filter { it.optString("date") <= today }.mapNotNull { it.positiveInt("end_bar") }.maxOrNull()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Days(selected: Set<Int>, max: Int = 7, change: (Set<Int>) -> Unit) = FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    // Calendar day numbers in Monday-first order; unselected chips disable once max is reached,
    // while selected ones stay removable.
    listOf(2, 3, 4, 5, 6, 7, 1).forEach { day -> FilterChip(selected.contains(day), { change(if (selected.contains(day)) selected - day else selected + day) }, { Text(listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")[day - 1]) }, enabled = selected.contains(day) || selected.size < max) }
}
