/*
 * Builds a practice-goal form for a piece, seeding its state from saved JSON settings and falling
 * back to defaults when a key is absent. Saveable state holds mode, deadline, minutes, bar total
 * and days, while per-instrument start bars sit in a map. Validity is recomputed on each
 * recomposition and handed, with the state, to SmartGoalFormContent.
 */
package app.repertoire.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

internal fun togglePracticeInstrument(list: List<String>, s: String, model: RepertoireModel, piece: Piece) {
    // Removal is always allowed, but adding stops at six entries, so a new name on a six-item list
    // does nothing.
    if (list.contains(s) || list.size < 6) {
        model.savePracticeInstruments(piece.id, if (list.contains(s)) list - s else list + s)
    }
}

@Composable
internal fun SmartGoalForm(
    model: RepertoireModel,
    piece: Piece,
    settings: JSONObject?,
    document: ScoreDocument?,
    list: List<String>,
    cancel: () -> Unit,
    generate: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val manager = LocalFocusManager.current
    val date = LocalDate.now()
    val mode = rememberSaveable { mutableIntStateOf(0) }
    val deadline = rememberSaveable {
        val current = settings?.string("deadline")
        // ISO date strings compare in date order, so a saved deadline of today or earlier is
        // replaced by four weeks from today.
        mutableStateOf(if (current != null && current > date.toString()) current else date.plusWeeks(4).toString())
    }
    val minutesText = rememberSaveable { mutableStateOf(settings?.positiveInt("minutes_per_session")?.toString() ?: "20") }
    val barsText = rememberSaveable { mutableStateOf(settings?.positiveInt("total_bars")?.toString() ?: "") }
    val days = rememberSaveable { mutableStateOf(ArrayList(settings?.optJSONArray("practice_days").ints().ifEmpty { listOf(2, 4, 6) })) }
    val instruments = list.take(6)
    // Typed text wins; otherwise the document's count is used only if it lies in 1..2000, else
    // null makes mode 0 invalid.
    val barCount = barsText.value.toIntOrNull() ?: document?.barCount?.takeIf { it in 1..2_000 }
    // Keyed on instruments, so edits are lost when the list changes; with no instruments a single
    // "" entry is used.
    val startBars = remember(instruments) {
        val custom = settings?.optJSONArray("instruments")?.objects { it }.orEmpty()
        mutableStateMapOf<String, String>().apply {
            for (name in (instruments.ifEmpty { listOf("") })) {
                // Start bar comes from the instrument's own entry, then the global start_bar, then
                // 1.
                val start = custom.firstOrNull { it.string("name") == name }?.positiveInt("start_bar") ?: settings?.positiveInt("start_bar") ?: 1
                put(name, start.toString())
            }
        }
    }
    val end = LocalDate.parse(deadline.value)
    // Whether a chosen practice day (1 = Sunday .. 7 = Saturday) falls within the coming week before the deadline.
    val hasPracticeDay = (0 until ChronoUnit.DAYS.between(date, end).coerceAtMost(7)).any { offset ->
        days.value.contains(date.plusDays(offset).dayOfWeek.value % 7 + 1)
    }
    val valid = when (mode.intValue) {
        0 -> barCount != null && barCount in 1..2_000 && startBars.values.all { value -> value.toIntOrNull()?.let { it in 1..barCount } == true }
        1 -> days.value.isNotEmpty() && minutesText.value.toIntOrNull()?.let { it in 5..120 } == true && hasPracticeDay
        else -> true
    }
    Form {
        SmartGoalFormContent(piece, context, deadline, end, date, barsText, instruments, days, minutesText, hasPracticeDay, barCount, document, manager, mode, startBars, generate, valid, model, cancel)
    }
}
