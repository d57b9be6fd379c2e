package app.repertoire.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private const val DetailPath: String = "/v1/plans"

@Composable
private fun PlanScreen(model: RepertoireModel, id: String, onMenu: () -> Unit) {
    val path = "$DetailPath/$id"
    val sections = repertoireSections(model)
    // Keyed on id, so opening another plan starts blank. retries and error below are not keyed and
    // carry over.
    val planState = remember(id) { mutableStateOf<JSONObject?>(null) }
    val reminderState = remember(id) { mutableStateOf<JSONObject?>(null) }
    val retries = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // Changing id or bumping retries cancels any load in flight and starts a new one. The retry
    // button below relies on this.
    LaunchedEffect(id, retries.intValue) {
        error.value = null
        try {
            planState.value = model.api.obj(path)
            // An empty PATCH with If-Match "*" is sent only after the plan GET succeeds. If the
            // reply is not a JSON object, reminderState falls back to the plan.
            reminderState.value =
                (model.api.obj("$path/reminder", "PATCH", JSONObject(), ifMatch = "*") as? JSONObject)
                    ?: planState.value
        } catch (exception: Exception) {
            // Other exceptions, or an ApiException without a message, show the generic text.
            error.value = (exception as? ApiException)?.message ?: "Unable to load plan."
        }
    }
    RepertoirePage("ReadingNest", onMenu, sections, model::clearProblem) {
        val current = planState.value
        val status = current?.let { string(it, "status") }.orEmpty()
        // The plan comes either wrapped under "active_plan" or as the whole response once status
        // is "completed". The draft below follows the same rule with "awaiting_approval".
        val activePlan =
            current?.optJSONObject("active_plan")
                ?: if (status == "completed") current else null
        val draftPlan =
            current?.optJSONObject("draft_plan")
                ?: if (status == "awaiting_approval") current else null
        // When both exist, the draft wins.
        val plan = draftPlan ?: activePlan
        // This needs a response with more than two keys and no active plan. A draft blocks it
        // unless the draft has the same "id" as the top-level object.
        val approved = activePlan == null && current != null && current.length() > 2 &&
            (draftPlan == null || draftPlan.optString("id") == current.optString("id"))
        // This is true only when neither plan resolves but the response still has more than two
        // keys.
        val tooTight =
            activePlan == null && draftPlan == null && current != null && current.length() > 2
        val tabs = plan?.optJSONArray("instruments")?.let { objects(it) }.orEmpty()
        // Keyed on plan, so each reload that yields a new plan object resets the selection to the
        // first tab.
        val selectedTab = remember(plan) { mutableIntStateOf(0) }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                SectionTitle("Your practice timeline")
                if (status in setOf("queued", "generating")) {
                    LinearProgressIndicator(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp)
                    )
                    Text("Your plan is being prepared. You can come back when it’s ready.")
                }
                if (status == "failed") {
                    Text("Your last timeline couldn’t be generated. Try again.")
                }
                error.value?.let { message ->
                    LoadError(message) {
                        retries.intValue += 1
                    }
                }
                if (tabs.isNotEmpty()) {
                    PrimaryScrollableTabRow(
                        selectedTabIndex = selectedTab.intValue.coerceIn(0, tabs.lastIndex)
                    ) {
                        tabs.forEachIndexed { index, instrumentPlan ->
                            Tab(
                                selected = selectedTab.intValue == index,
                                onClick = { selectedTab.intValue = index },
                                text = { Text(instrumentPlan.optString("instrument")) }
                            )
                        }
                    }
                }
                (draftPlan ?: activePlan)?.let { string(it, "summary") }?.let { summary ->
                    Text(summary, Modifier.padding(vertical = 8.dp))
                }
                if (tooTight) {
                    Text(
                        "This goal looks too tight",
                        fontWeight = FontWeight.Bold
                    )
                    (draftPlan ?: activePlan)?.optJSONArray("suggestions")?.let(::strings)?.forEach { suggestion ->
                        Text(suggestion, Modifier.padding(top = 6.dp))
                    }
                }
                if (approved) {
                    Text(
                        "Approved",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                if (approved) {
                    // This reads planState rather than the plan object, so the value updates once
                    // updateReminder stores the refreshed response.
                    val minutes = planState.value?.number("reminder_minutes")?.toInt()
                    // Saves the reminder, then reloads the plan so the screen shows the stored value.
                    fun updateReminder(value: Int?) {
                        model.perform {
                            val body = json("reminder_minutes" to value)
                            model.api.obj(path, "PATCH", body)
                            val refreshed = model.api.obj(path)
                            planState.value = refreshed
                            model.refreshPracticePlans()
                        }
                    }
                    ReminderTime(
                        label = "Plan reminder",
                        minutes = minutes,
                        onSet = ::updateReminder,
                        onClear = { updateReminder(null) }
                    )
                }
            }
            items(sections) { section ->
                when (section.type) {
                    "reading" -> {
                        val reading = section.contentObject(model)
                        if (reading != null) {
                            BooksCard.Entry(model, reading, section.resolvedCosts, section.denyMessage)
                        } else {
                            ApiFallback(section)
                        }
                    }
                    "reflection" -> {
                        val prompt = section.contentObject(model)
                        // A reflection without a "body" string is shown through the fallback, like
                        // a missing object.
                        if (prompt != null && string(prompt, "body") != null) {
                            ReflectionCard(model, prompt, section.resolvedCosts, section.denyMessage)
                        } else {
                            ApiFallback(section)
                        }
                    }
                    else -> ApiFallback(section)
                }
            }
        }
    }
}

@Composable
private fun BooksScreen(model: RepertoireModel, onMenu: () -> Unit) {
    // Refreshes once each time this screen enters composition.
    LaunchedEffect(Unit) {
        model.refreshBooks()
    }
    RepertoirePage("ReadingNest", onMenu, model.books, model::clearProblem) {
        LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
            if (model.loadingBooks) {
                item { CircularProgressIndicator() }
            }
            item { LoadError(model.booksError) { model.refreshBooks() } }
            items(objects(model.books)) { book ->
                val query = string(book, "query").orEmpty().let { I18n.encode(it) }
                val bookAction = actionState("/v1/books:search?query=$query", "Loading…")
                Text(string(book, "title").orEmpty())
                Text(
                    listOfNotNull(string(book, "author"), string(book, "year"))
                        .joinToString(" • "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                TextButton(
                    enabled = !model.loading && !bookAction.loading,
                    onClick = { bookAction.perform(model, "/v1/books:search?query=$query") }
                ) { Text(bookAction.label("Generate Plan")) }
                Divider()
            }
        }
    }
}
