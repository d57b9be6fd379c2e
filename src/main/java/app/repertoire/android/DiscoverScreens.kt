/*
 * The Discover tab: followed musicians practicing now, each with a way to encourage them, and the
 * feed of the musician's own and followed musicians' activity as post cards, both kept fresh by
 * discoverLoop.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun DiscoverTab(model: RepertoireModel, open: (Page) -> Unit) {
    val user = model.user ?: return
    val context = LocalContext.current
    val loading = remember { mutableStateOf(false) }
    val feed = remember { mutableStateOf<List<Post>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val active = remember { mutableStateOf(emptyList<JSONObject>()) }
    val report = remember { mutableStateOf<Long?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    var encouraging by remember { mutableStateOf<Musician?>(null) }
    // A retry, or a change made elsewhere (a comment, a status, a saved practice), reloads at once
    // instead of waiting for the loop's next pass.
    LaunchedEffect(model.revision, attempt) { discoverLoop(model, loading, feed, error, active) }
    // Above the feed rather than in it: the loop sets them after the feed, and a list keeps its
    // first item in place when rows arrive before it, which would hide them.
    Column(Modifier.fillMaxSize()) {
        if (active.value.isNotEmpty()) {
            Text("Practicing now", Modifier.padding(16.dp, 12.dp, 16.dp, 0.dp), style = MaterialTheme.typography.titleSmall)
            active.value.forEach { row -> PracticingNow(model, row, open) { encouraging = it } }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
            val posts = feed.value
            // The last feed stays on screen when a refresh fails; the error shows above it.
            if (posts == null || error.value != null) item {
                Column(Modifier.padding(12.dp)) { RemoteStatus(error.value.takeIf { !loading.value }) { attempt++ } }
            }
            if (posts?.isEmpty() == true) {
                item(content = SocialScreensComposables.followMusiciansText)
                item { Button({ open(Page.People) }, Modifier.padding(horizontal = 16.dp), content = SocialScreensComposables.findMusiciansLabel) }
            }
            items(posts.orEmpty(), key = postIdSelector) { post ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    PostCardContent(model, post, open, user, context, report, feed)
                }
            }
        }
    }
    report.value?.let { ReportDialog(model, "activity", it) { report.value = null } }
    encouraging?.let { EncourageDialog(model, it) { encouraging = null } }
}

/** One followed musician's running session, from practice/following. */
@Composable
private fun PracticingNow(model: RepertoireModel, row: JSONObject, open: (Page) -> Unit, encourage: (Musician) -> Unit) {
    val musician = Musician(row.getJSONObject("user"))
    val piece = row.optJSONObject("piece")?.let(::Piece)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            MusicianRow(model, musician, listOfNotNull(piece?.title?.let { "Practicing $it" }, duration(row.optLong("elapsed_seconds")))
                .joinToString(" · ")) { open(Page.Profile(musician.id)) }
        }
        TextButton({ encourage(musician) }, Modifier.padding(end = 8.dp)) { Text("Encourage") }
    }
}

@Composable
private fun EncourageDialog(model: RepertoireModel, musician: Musician, dismiss: () -> Unit) {
    var text by rememberSaveable { mutableStateOf("Keep going!") }
    AlertDialog(dismiss,
        // The server takes up to 200 characters.
        { TextButton({ model.encourage(musician.id, text.trim()); dismiss() }, enabled = text.isNotBlank() && !model.busy) { Text("Send") } },
        dismissButton = { TextButton(dismiss, content = cancelButton) },
        title = { Text("Encourage ${musician.name}") },
        text = { Field("Message", text, { text = it.take(200) }) })
}
