/*
 * Builds the weekly-goal form for a piece and saves it to the server. A stepper keeps the
 * days-per-week goal between 1 and 7. Lowering the goal also trims the chosen practice days to
 * fit. The Save button either sends the goal at once or only raises the confirmReplace flag,
 * depending on alreadyGenerated. A successful save sets the shared screen state back to
 * "overview". The small accessor functions read or assign the `value` or `intValue` of the Compose
 * state passed to them.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONArray
import org.json.JSONObject

// Accessors for the state held by PlanScreen.
private fun planScreenView(x: MutableState<String>) = x.value
private fun planScreenJson(x: MutableState<JSONObject?>) = x.value
private fun planScreenStatus(x: MutableState<String>) = x.value
internal fun planScreenIndex(x: MutableIntState) = x.intValue
private fun planScreenConfirmReplace(x: MutableState<Boolean>) = x.value
private fun setPlanScreenConfirmReplace(x: MutableState<Boolean>, value: Boolean) { x.value = value }
private fun planScreenToggle(x: MutableState<Boolean>) = x.value
private fun setPlanScreenToggle(x: MutableState<Boolean>, value: Boolean) { x.value = value }
internal fun planStatus(x: MutableState<JSONObject?>) = x.value
internal fun setMode(x: MutableState<String>, value: String) { x.value = value }
internal fun errorMessage(x: MutableState<String?>) = x.value
internal fun retryCount(x: MutableIntState) = x.intValue
internal fun setRetryCount(x: MutableIntState, value: Int) { x.intValue = value }
internal fun setGoalDialogOpen(x: MutableState<Boolean>, value: Boolean) { x.value = value }
// Accessors for the state held by the smart goal form.
internal fun smartGoalStep(x: MutableIntState) = x.intValue
internal fun barsText(x: MutableState<String>) = x.value
internal fun setBars(x: MutableState<String>, value: String) { x.value = value }
internal fun daysSelected(x: MutableState<ArrayList<Int>>) = x.value
internal fun setDays(x: MutableState<ArrayList<Int>>, value: ArrayList<Int>) { x.value = value }
internal fun minutesText(x: MutableState<String>) = x.value
internal fun setMinutes(x: MutableState<String>, value: String) { x.value = value }
internal fun setDeadline(x: MutableState<String>, value: String) { x.value = value }
/**
 * Runs inside `model.perform`. It PUTs the goal, the days and the replace flag to
 * `learning-plans/{id}`, parses the reply into `WeeklyPlan` items, and passes them to
 * `updateWeeklyPlans`. The screen becomes "overview" only after both the update and
 * `refreshPracticePlans` have run in that block.
 */
internal fun planScreenSaveWeekly(
    model: RepertoireModel,
    piece: Piece,
    state: MutableState<String>,
    goal: Int?,
    days: Set<Int>,
    replace: Boolean,
) {
    model.perform {
        model.updateWeeklyPlans(
            model.api.list(
                "learning-plans/${piece.id}",
                "PUT",
                json(
                    "weekly_goal" to goal,
                    "practice_days" to JSONArray(days.sorted()),
                    "replace_assistant" to replace,
                ),
                weekQuery(),
                ::WeeklyPlan,
            )
        )
        model.refreshPracticePlans()
        state.value = "overview"
    }
}

/**
 * Private readers that return the current int or list held by the given state.
 */
private fun planScreenWeeklyGoal(x: MutableIntState) = x.intValue
private fun planScreenPracticeDays(x: MutableState<ArrayList<Int>>) = x.value

@Composable
internal fun planScreenWeeklyForm(
    model: RepertoireModel,
    piece: Piece,
    screen: MutableState<String>,
    weeklyGoal: MutableIntState,
    practiceDays: MutableState<ArrayList<Int>>,
    alreadyGenerated: String?,
    confirmReplace: MutableState<Boolean>,
    form: ColumnScope,
) = with(form) {
    SectionTitle("Set a weekly goal")
    Text("How many days a week would you like to practice?")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Minus is disabled at 1, so the goal never drops below 1. `take` keeps the first entries
        // in list order: with goal 3 and days [2, 4, 6], pressing minus gives goal 2 and days [2,
        // 4].
        IconButton(
            onClick = {
                weeklyGoal.intValue -= 1
                practiceDays.value = ArrayList(practiceDays.value.take(weeklyGoal.intValue))
            },
            enabled = weeklyGoal.intValue > 1,
        ) { Text("−", fontWeight = FontWeight.Bold) }
        Text("${weeklyGoal.intValue} ${if (weeklyGoal.intValue == 1) "day" else "days"} per week", fontWeight = FontWeight.SemiBold)
        // Plus is disabled at 7 and leaves the chosen days untouched.
        IconButton(
            onClick = { weeklyGoal.intValue += 1 },
            enabled = weeklyGoal.intValue < 7,
        ) { Text("+", fontWeight = FontWeight.Bold) }
    }
    Text("Choose your practice days (optional)")
    // The set that `Days` reports is wrapped in a new ArrayList, so the state gets a fresh list
    // whose order follows that set's iteration.
    Days(practiceDays.value.toSet(), weeklyGoal.intValue) { practiceDays.value = ArrayList(it) }
    // A null `alreadyGenerated` disables the button. The value "none" saves directly with
    // replace=false. Any other value only sets confirmReplace and sends no request.
    Button(
        onClick = {
            if (alreadyGenerated == null || alreadyGenerated == "none") planScreenSaveWeekly(model, piece, screen, weeklyGoal.intValue, practiceDays.value.toSet(), false)
            else confirmReplace.value = true
        },
        enabled = !model.busy && alreadyGenerated != null,
    ) { Text("Save weekly rhythm") }
    // Cancel only switches the screen, so the edited goal and days stay in their state objects.
    TextButton(onClick = { screen.value = "overview" }) { Text("Cancel") }
}

private fun planScreenSecondIndex(x: MutableIntState) = x.intValue
