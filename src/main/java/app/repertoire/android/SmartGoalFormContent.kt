/*
 * Renders a goal form over a step counter that the caller owns: step 0 collects a deadline, a
 * total bar count and a start bar per section, step 1 collects practice days and minutes, and
 * later steps show a summary. Each input writes straight into the MutableState, MutableIntState
 * and SnapshotStateMap values passed in. The one main button hands all of that state and the step
 * to submitSmartGoal on every step. Back goes through goBackInSmartGoal. The deadline is picked in
 * a platform date dialog that only allows tomorrow through 365 days ahead.
 */
package app.repertoire.android

import org.json.JSONObject
import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Content of the smart goal form: step 0 sets the target, step 1 the schedule, any later step reviews the goal.
@Composable
internal fun ColumnScope.SmartGoalFormContent(
    piece: Piece,
    context: Context,
    deadline: MutableState<String>,
    deadlineDate: LocalDate,
    today: LocalDate,
    totalBars: MutableState<String>,
    sections: List<String>,
    days: MutableState<ArrayList<Int>>,
    minutes: MutableState<String>,
    deadlineIsValid: Boolean,
    totalBarCount: Int?,
    document: ScoreDocument?,
    manager: FocusManager,
    step: MutableIntState,
    sectionBars: SnapshotStateMap<String, String>,
    onSubmit: (JSONObject) -> Unit,
    canContinue: Boolean,
    model: RepertoireModel,
    onStep: () -> Unit,
) {
    // smartGoalStep maps the step state to the branch shown, so 0 and 1 are input pages and any
    // other value falls to the review page.
    when (smartGoalStep(step)) {
        0 -> {
            SectionTitle("What are you working towards?")
            Text(piece.title)
            OutlinedButton(onClick = { showDatePicker(context, deadlineDate, deadline, today) }) {
                Text("Deadline · ${deadlineDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}")
            }
            // Falls back to the score's bar count while nothing has been typed
            val bars = barsText(totalBars).ifEmpty { document?.barCount?.toString() ?: "" }
            // Edits keep only digits and at most four of them, so typing "12a345" stores "1234".
            // The edit goes to totalBars even when the field is showing the score's fallback
            // count.
            Field(
                "Total bars",
                bars,
                { setBars(totalBars, it.filter { c -> c.isDigit() }.take(4)) },
                KeyboardType.Number,
            )
            // With no sections, the loop still draws one field labelled "Start bar", stored under
            // a blank section name.
            val shownSections = sections.ifEmpty { listOf("") }
            for (section in shownSections) {
                val label = if (section.isBlank()) "Start bar" else "$section start bar"
                val value = sectionBars[section] ?: ""
                Field(
                    label,
                    value,
                    { sectionBars[section] = it.filter { c -> c.isDigit() }.take(4) },
                    KeyboardType.Number,
                )
            }
        }
        1 -> {
            SectionTitle("Make time to practice")
            // Days is given a Set, and its result is copied back into a new ArrayList, because
            // that is the type the days state holds.
            Days(daysSelected(days).toSet()) { setDays(days, ArrayList(it)) }
            // Minutes keep only digits and are capped at three characters, so the most that can be
            // entered is 999.
            Field(
                "Minutes per session",
                minutesText(minutes),
                { setMinutes(minutes, it.filter { c -> c.isDigit() }.take(3)) },
                KeyboardType.Number,
            )
            // The warning appears only once at least one day is chosen; deadlineIsValid itself
            // comes from the caller.
            if (daysSelected(days).isNotEmpty() && !deadlineIsValid)
                Text("Choose a practice day before your deadline.")
        }
        else -> {
            SectionTitle("Review your goal")
            Text("Deadline · ${deadlineDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}")
            Text("${daysSelected(days).size} days per week · ${minutesText(minutes)} minutes per session")
            Text("$totalBarCount bars")
            if (sections.isNotEmpty()) Text(sections.joinToString())
            if (document != null) Text("Your score will be sent with this request to help the assistant plan by bar.")
        }
    }
    // The same button serves every step, and submitSmartGoal receives the step state to decide
    // between advancing and submitting. It is disabled while the model is busy.
    Button(
        onClick = {
            submitSmartGoal(
                manager,
                today,
                totalBarCount,
                sections,
                document,
                sectionBars,
                onSubmit,
                step,
                deadline,
                days,
                minutes,
            )
        },
        enabled = canContinue && !model.busy
    ) {
        // Only step 2 gets the submit label; every other step reads "Continue".
        Text(if (smartGoalStep(step) == 2) "Generate practice plan" else "Continue")
    }
    TextButton(onClick = { goBackInSmartGoal(onStep, step) }, enabled = !model.busy) { Text("Back") }
}

private fun showDatePicker(
    context: Context,
    initialDate: LocalDate,
    deadline: MutableState<String>,
    today: LocalDate,
) {
    // DatePickerDialog counts months from 0, so the initial month is monthValue - 1 and the
    // callback adds 1 back. The chosen date is stored as a LocalDate.toString value in yyyy-MM-dd
    // form.
    val picker = DatePickerDialog(
        context,
        { _, year, month, day -> setDeadline(deadline, LocalDate.of(year, month + 1, day).toString()) },
        initialDate.year,
        initialDate.monthValue - 1,
        initialDate.dayOfMonth,
    )
    // The bounds are epoch milliseconds at the start of the day in the device's zone, so today
    // itself cannot be chosen.
    picker.datePicker.minDate = today.plusDays(1).atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    picker.datePicker.maxDate = today.plusDays(365).atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    picker.show()
}
