/*
 * Runs a three-step smart goal form whose position lives in the shared `step` state.
 * `submitSmartGoal` advances that state until step 2, then builds a JSON request from the form
 * state and passes it to `onDone`. `goBackInSmartGoal` moves `step` back one, or calls `onBack`
 * from step 0.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Moves to the next step of the smart goal form; on the last step builds the request and hands it to onDone.
internal fun submitSmartGoal(
    focusManager: FocusManager,
    startDate: LocalDate,
    totalBars: Int?,
    instruments: List<String>,
    document: ScoreDocument?,
    startBars: SnapshotStateMap<String, String>,
    onDone: (JSONObject) -> Unit,
    step: MutableIntState,
    deadline: MutableState<String>,
    days: MutableState<ArrayList<Int>>,
    minutes: MutableState<String>
) {
    focusManager.clearFocus()
    // Steps 0 and 1 only advance; only step 2 builds and submits the request.
    if (step.intValue < 2) {
        step.intValue = step.intValue + 1
    } else {
        // `toInt` throws NumberFormatException if minutes is not an integer string, and
        // days_per_week is just the count of selected days.
        val request = json(
            "request_id" to UUID.randomUUID().toString(),
            "start_date" to startDate.toString(),
            "deadline" to deadline.value,
            "days_per_week" to days.value.size,
            "practice_days" to JSONArray(days.value.sorted()),
            "minutes_per_session" to minutes.value.toInt(),
            "total_bars" to totalBars,
            "skill" to "unsure",
            "language" to if (Locale.getDefault().language == "zh") "zh-Hans" else "en"
        )
        // With two or more instruments each gets its own start bar and transcription.
        if (instruments.size >= 2) {
            request.put("instruments", JSONArray(instruments.map { name ->
                json("name" to name, "start_bar" to startBars.getValue(name).toInt())
            }))
            if (document != null) {
                request.put("sheet_music", JSONObject().apply {
                    // Each instrument gets an equal share of the budget, for example 60000 / 3 =
                    // 20000 with three instruments; names whose transcription is null are left out
                    // of the object.
                    for (name in instruments) {
                        // The transcription budget is split evenly between the instruments.
                        document.transcription(listOf(name), 60000 / instruments.size)?.let { put(name, it) }
                    }
                })
            }
        } else {
            // With no instruments the empty-string key is looked up; `getValue` throws
            // NoSuchElementException if that key is absent.
            request.put("start_bar", startBars.getValue(instruments.firstOrNull() ?: "").toInt())
            if (document != null) {
                document.transcription(instruments, 60000)?.let { request.put("sheet_music", it) }
            }
        }
        onDone(request)
    }
}

// Steps back through the smart goal form, leaving it from the first step.
internal fun goBackInSmartGoal(onBack: () -> Unit, step: MutableIntState) {
    if (step.intValue == 0) {
        onBack()
    } else {
        step.intValue = step.intValue - 1
    }
}
