/*
 * The practice plan page: the overview of a piece's weekly and smart goals, the weekly goal form,
 * the smart goal form and the smart plan's timeline, switched by the mode the fragments set.
 */
package app.repertoire.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** The piece's smart plan on the server (the practice assistant), also read by the practice screen. */
fun assistantPath(pieceId: Long) = "practice-assistant/$pieceId"

// The plan's titles and icons are wrapped lambdas of no parameter. Its button labels are not used:
// they wrap lambdas of a RowScope parameter, which the wrapper fails to call at run time.
private fun label(lambda: ComposableLambda): @Composable () -> Unit = { lambda(currentComposer, 0) }

@Composable
fun PlanPage(model: RepertoireModel, piece: Piece, showTimeline: Boolean, open: (Page) -> Unit, back: () -> Unit) {
    val path = assistantPath(piece.id)
    val mode = rememberSaveable { mutableStateOf(if (showTimeline) "timeline" else "overview") }
    // The piece's smart plan state: status, plan, approved generation, settings and availability.
    val smart = remember { mutableStateOf<JSONObject?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val goalDialog = rememberSaveable { mutableStateOf(false) }
    val confirmReplace = rememberSaveable { mutableStateOf(false) }
    val removing = rememberSaveable { mutableStateOf(false) }
    // Plan changes bump the model's revision, so the state reloads after each of them.
    LaunchedEffect(piece.id, model.revision, reload.intValue, retry.intValue) {
        error.value = null
        try {
            smart.value = model.api.obj(path)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = message(failure)
        }
    }
    // Without a readable score the instruments come from the piece and the bars are typed.
    val document by produceState<ScoreDocument?>(null, piece.id) {
        value = try { model.scoreLibrary.read(model.api, model.accountKey, piece.id) } catch (failure: CancellationException) { throw failure } catch (_: Exception) { null }
    }
    val state = smart.value
    val status = state?.string("status")
    val weekly = model.weeklyPlans.firstOrNull { it.pieceId == piece.id }
    val selected = remember(model.revision) { model.practiceInstruments(piece.id).toMutableList() }
    // The form starts from the saved weekly goal, and again whenever the loaded plan changes.
    val weeklyGoal = remember(weekly) { mutableIntStateOf(weekly?.goal ?: 3) }
    val practiceDays = remember(weekly) { mutableStateOf(ArrayList(weekly?.days.orEmpty().sorted())) }
    when (mode.value) {
        "weekly" -> Form { planScreenWeeklyForm(model, piece, mode, weeklyGoal, practiceDays, status, confirmReplace, this) }
        "smart" -> SmartGoalForm(model, piece, state?.optJSONObject("settings"), document, selected, { mode.value = "overview" }) { body ->
            model.perform { saveSmartPlan(model, path, body, smart, reload, mode) }
        }
        "timeline" -> PlanTimeline(model, piece, smart, error.value, { retry.intValue++ }, mode) { removing.value = true }
        else -> Form {
            planScreenContent(piece, instrumentOptions(piece, document), mode, state?.optJSONObject("plan"), status, weekly, goalDialog,
                { mode.value = "weekly" }, model, selected, smart, error, retry)
        }
    }
    if (confirmReplace.value) AlertDialog(
        { confirmReplace.value = false },
        {
            TextButton({
                confirmReplace.value = false
                planScreenSaveWeekly(model, piece, mode, weeklyGoal.intValue, practiceDays.value.toSet(), true)
            }) { Text("Replace") }
        },
        dismissButton = { TextButton({ confirmReplace.value = false }) { Text("Cancel") } },
        title = label(PlanLabels.replaceSmartGoalTitle),
        text = label(PlanLabels.replaceSmartGoalText),
    )
    // With a plan in place, Set goal offers a weekly or smart goal instead, or no plan at all.
    if (goalDialog.value) AlertDialog(
        { goalDialog.value = false },
        { TextButton({ goalDialog.value = false; removing.value = true }) { Text("I\u2019ll practice at my own pace") } },
        dismissButton = { TextButton({ goalDialog.value = false }) { Text("Back") } },
        text = {
            Column {
                ListItem(label(PlanLabels.setWeeklyGoalHeadline), Modifier.clickable { goalDialog.value = false; mode.value = "weekly" },
                    leadingContent = label(PlanLabels.weeklyGoalIcon))
                if (state?.optBoolean("available") == true) ListItem({ Text("Set a smart goal") },
                    Modifier.clickable { goalDialog.value = false; mode.value = "smart" }, leadingContent = label(PlanLabels.smartGoalIcon))
            }
        },
    )
    if (removing.value) AlertDialog(
        { removing.value = false },
        {
            TextButton({
                removing.value = false
                model.perform { applyPlanChanges(status ?: "none", model, path, weekly, piece) { mode.value = "overview" } }
            }) { Text("Remove plan") }
        },
        dismissButton = { TextButton({ removing.value = false }) { Text("Keep plan") } },
        title = label(PlanLabels.removePlanTitle),
    )
}

/** The smart plan's dated sessions, one instrument at a time, with approval and the way back. */
@Composable
private fun PlanTimeline(model: RepertoireModel, piece: Piece, smart: MutableState<JSONObject?>, error: String?, retry: () -> Unit,
    mode: MutableState<String>, remove: () -> Unit) {
    val state = smart.value ?: return Column { RemoteStatus(error, retry) }
    val status = state.string("status")
    val plan = state.optJSONObject("plan")
    // Plans of one instrument may hold their sessions at the top level.
    val parts = plan?.optJSONArray("parts")?.objects { it }.orEmpty().ifEmpty { listOfNotNull(plan) }
    val part = remember(plan) { mutableIntStateOf(0) }
    val sessions: List<Any?> = parts.getOrNull(planScreenIndex(part))?.optJSONArray("sessions")?.objects { it }.orEmpty()
    val approved = plan != null && state.number("approved_generation") == plan.number("generated_at")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle(piece.title)
                if (status == "queued" || status == "generating") LinearProgressIndicator()
                Text(when {
                    status == "queued" || status == "generating" -> "Your timeline is being prepared."
                    status == "failed" -> "Your timeline couldn’t be made. Adjust your goal and try again."
                    plan == null -> "There is no smart practice plan yet."
                    else -> plan.string("summary") ?: "Your practice timeline"
                })
                if (approved) Text("Approved", color = MaterialTheme.colorScheme.primary)
                if (parts.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    parts.forEachIndexed { index, it -> FilterChip(index == planScreenIndex(part), { part.intValue = index }, { Text(it.optString("instrument")) }) }
                }
                error?.let { LoadError(it, retry) }
            }
        }
        items(sessions.size, PlanItemKey({ (it as JSONObject).optString("date") }, sessions), PlanItemContentType({ "session" }, sessions)) {
            PlanItemContent(sessions)(this, it)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (plan != null && !approved) Button({ model.perform { approvePlan(model, assistantPath(piece.id), plan, piece, smart) } },
                    enabled = !model.busy) { Text("Approve practice plan") }
                OutlinedButton({ mode.value = "smart" }, enabled = !model.busy) { Text("Adjust goal") }
                if (status != "none") TextButton(remove, enabled = !model.busy) { Text("Remove plan") }
                TextButton({ mode.value = "overview" }) { Text("Back to practice plan") }
            }
        }
    }
}
