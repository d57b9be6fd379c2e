/*
 * Builds the plan screen body inside a ColumnScope from state holders the caller passes in, and
 * writes back to them through helper calls such as setMode, togglePracticeInstrument and
 * setRetryCount. It shows the piece heading, an instrument checklist, a weekly card and a
 * smart-plan card, then any load error and the goal button. The smart card and the goal button act
 * on smartPlan, status and the server's plan status together.
 */
package app.repertoire.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Lays out the plan screen's form: the instrument choices, the weekly and smart plan
// cards, any load error and the goal button.
@Composable
internal fun ColumnScope.planScreenContent(
    piece: Piece,
    instruments: List<String>,
    modeState: MutableState<String>,
    smartPlan: JSONObject?,
    status: String?,
    weeklyPlan: WeeklyPlan?,
    goalDialogState: MutableState<Boolean>,
    onSetGoal: () -> Unit,
    model: RepertoireModel,
    selected: MutableList<String>,
    planStatusState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    retryState: MutableIntState,
) {
    SectionTitle(piece.title)
    Text(piece.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)

    // The checklist only appears when there are at least two instruments to choose between.
    if (instruments.size > 1) {
        SectionTitle("Which instruments are you practising?")
        instruments.forEach { s ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { togglePracticeInstrument(selected, s, model, piece) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the box only shows state, and taps on the whole Row
                // do the toggling.
                Checkbox(s in selected, onCheckedChange = null, modifier = Modifier.padding(12.dp))
                Text(s)
            }
        }
    }

    ElevatedCard(
        onClick = { setMode(modeState, "weekly") },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // With a weekly plan of sessions 2 and goal 5, the text reads "2 of 5 practice days this
        // week".
        ListItem(
            headlineContent = { Text("Weekly Practice") },
            supportingContent = {
                Text(
                    if (weeklyPlan == null) "Choose how many days you want to practise."
                    else "${weeklyPlan.sessions} of ${weeklyPlan.goal} practice days this week"
                )
            },
            leadingContent = { Icon(Icons.Default.Schedule, null) },
        )
    }

    // Mode is "smart" only when there is no smart plan and status is not queued, generating or
    // failed. So a "failed" status with no plan opens "timeline". The card is enabled when the
    // server reports available or status is ready, queued or generating.
    ElevatedCard(
        onClick = { setMode(modeState, if (smartPlan == null && status !in setOf("queued", "generating", "failed")) "smart" else "timeline") },
        modifier = Modifier.fillMaxWidth(),
        enabled = planStatus(planStatusState)?.optBoolean("available") == true || status in setOf("ready", "queued", "generating"),
    ) {
        ListItem(
            headlineContent = { Text(if (smartPlan == null) "Set a smart goal" else "View smart practice plan") },
            supportingContent = {
                val ps = planStatus(planStatusState)
                Text(when {
                    // The in-progress message is checked first, so it wins over the unavailable
                    // message.
                    status == "queued" || status == "generating" -> "Your timeline is being prepared."
                    ps != null && !ps.optBoolean("available") -> "Smart goals are unavailable on this server."
                    else -> "Get a timeline for your deadline and score."
                })
            },
            leadingContent = { Icon(Icons.Default.CalendarMonth, null) },
        )
    }

    // Retry bumps the shared counter by one, for example from 0 to 1.
    errorMessage(errorState)?.let { LoadError(it) { setRetryCount(retryState, retryCount(retryState) + 1) } }
    // The button calls onSetGoal directly only when neither plan exists and nothing is queued or
    // generating; otherwise it opens the goal dialog. It stays disabled while the model is busy or
    // status is null.
    TextButton(
         onClick = {
             if (smartPlan == null && weeklyPlan == null && status !in setOf("queued", "generating")) onSetGoal() else setGoalDialogOpen(goalDialogState, true)
         },
        enabled = !model.busy && status != null,
    ) { Text("Set goal") }
}
