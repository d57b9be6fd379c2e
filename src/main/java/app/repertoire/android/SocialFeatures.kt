/*
 * Compose screens for the social side of the app: a profile QR code, a notification feed, a
 * comment thread, a report dialog, preference switches with a block list, paged practice history,
 * status-filtered pieces, a practice-statistics chart and playback of a post's recording. Most
 * screens load data through remote(key) { ... }, which returns a page holding a value or an error,
 * plus a retry function. Changes go through model.perform, and the action buttons here are
 * disabled while model.busy is true. Several loads are keyed on model.revision, and the screens
 * keep their own paging state alongside the first page that remote returns.
 */
package app.repertoire.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.ZoneId
import org.json.JSONObject

/**
 * Builds a QR code for the musician's profile link and offers to share the same link as text.
 */
@Composable
fun ProfileCode(musician: Musician) {
    val context = LocalContext.current
    // The same string is both encoded and shared, so the scanned code and the shared text always
    // match.
    val value = "repertoire://profile/${musician.id}"
    // Keyed on the link, so the 256×256 matrix is encoded once per musician and not on every
    // recomposition.
    val image = remember(value) {
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 256, 256)
        // The pixel array is row-major, as Bitmap.createBitmap expects with a stride equal to the
        // width. For example, with width 256, index 300 maps to x = 44, y = 1.
        val pixels = IntArray(matrix.width * matrix.height) {
            val x = it % matrix.width
            val y = it / matrix.width
            if (matrix[x, y]) Color.Black.toArgb() else Color.White.toArgb()
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SectionTitle(musician.name)
        Image(
            image,
            contentDescription = "QR code for ${musician.name}’s profile",
            Modifier.size(240.dp),
            filterQuality = FilterQuality.None,
        )
        Button({ shareText(context, value) }) { Text("Share code") }
    }
}

/**
 * Opens the system share chooser with the value as plain text; the null argument gives the chooser
 * no title.
 */
fun shareText(context: Context, value: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, value)
    }
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * Shows notifications, with the first page from remote and later pages appended locally via the
 * returned next_cursor.
 */
@Composable
fun NotificationsScreen(model: RepertoireModel, open: (Page) -> Unit) {
    var items by remember { mutableStateOf(listOf<JSONObject>()) }
    var nextCursor by remember { mutableStateOf<Long?>(null) }
    val (page, retry) = remote(model.revision) { model.api.obj("notifications") }
    val response = page.value
    // Each time a new first page arrives, items and nextCursor are overwritten, which drops any
    // pages appended earlier.
    LaunchedEffect(response) {
        response?.let {
            items = it.getJSONArray("items").objects { item -> item }
            // optLong yields 0 for a missing cursor, so takeIf turns both a missing and a zero
            // cursor into null, which hides Load more.
            nextCursor = it.optLong("next_cursor").takeIf { value -> value > 0 }
        }
    }
    when (val data = response) {
        null -> if (page.error == null) Loading() else LoadError(page.error, retry)
        else -> LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
            // The first listed item's id is what Mark all read passes to markRead.
            val newest = items.firstOrNull()?.optLong("id")
            // Shown only when the server reports unread items and at least one item has been
            // copied into the local list.
            if (data.optInt("unread_count") > 0 && newest != null) item {
                TextButton(
                    {
                        model.perform {
                            model.markRead(newest)
                            // Refetching the first page refreshes unread_count and the is_read
                            // flags. Through the LaunchedEffect above, it also resets the list to
                            // that page.
                            retry()
                        }
                    },
                    Modifier.padding(horizontal = 12.dp),
                    enabled = !model.busy,
                ) {
                    Text("Mark all read")
                }
            }
            if (items.isEmpty()) item { Text("You’re all caught up.", Modifier.padding(16.dp)) }
            // LazyColumn requires unique keys, so an id repeated across appended pages would break
            // the list.
            items(items, key = { it.getLong("id") }) { item ->
                ListItem(
                    headlineContent = {
                        Text(
                            item.optString("actor_name").ifBlank { "Repertoire" } + " " +
                                item.optString("body"),
                        )
                    },
                    modifier = Modifier.clickable {
                        // Only unread items trigger markRead. Navigation to the actor's profile
                        // starts right away, without waiting for the perform block, and only when
                        // actor_id is positive.
                        if (!item.optBoolean("is_read")) model.perform { model.markRead(item.getLong("id")) }
                        item.optLong("actor_id").takeIf { it > 0 }?.let { open(Page.Profile(it)) }
                    },
                )
            }
            nextCursor?.let { after ->
                item {
                    TextButton({
                        model.perform {
                            // Sends the saved cursor, appends the returned items and replaces the
                            // cursor, so the next tap continues from there.
                            val next = model.api.obj("notifications", query = mapOf("cursor" to after.toString()))
                            items = items + next.getJSONArray("items").objects { it }
                            nextCursor = next.optLong("next_cursor").takeIf { it > 0 }
                        }
                    }, enabled = !model.busy) { Text("Load more") }
                }
            }
        }
    }
}

@Composable
fun CommentsScreen(model: RepertoireModel, post: Post, open: (Page) -> Unit) {
    // The same path is used to fetch the comments and to post new ones.
    val path = "activities/${post.id}/comments"
    val (page, retry) = remote(post.id) { model.api.list(path) { it } }
    var replyTo by remember { mutableStateOf<JSONObject?>(null) }
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 10.dp)) {
            item {
                MusicianRow(model, post.user) { open(Page.Profile(post.user.id)) }
                Text(post.piece.title, Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold)
            }
            when (val comments = page.value) {
                // On loading or failure, only the comment section shows the status; the post
                // header above stays visible.
                null -> item { Column(Modifier.padding(12.dp)) { RemoteStatus(page.error, retry) } }
                else -> {
                    if (comments.isEmpty()) item { Text("No comments yet.", Modifier.padding(16.dp)) }
                    items(comments, key = { it.getLong("id") }) { comment ->
                        ListItem(
                            headlineContent = { Text(comment.optString("name")) },
                            supportingContent = { Text(comment.optString("body")) },
                            trailingContent = {
                                Text("Reply", Modifier.clickable { replyTo = comment })
                            },
                        )
                    }
                }
            }
        }
        Column(Modifier.fillMaxWidth().imePadding().padding(12.dp)) {
            // Tapping the banner clears the reply target, so the next comment is posted at top
            // level.
            replyTo?.let { parent -> TextButton({ replyTo = null }) { Text("Replying to ${parent.optString("name")} · Cancel") } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input is cut to 500 characters as the user types.
                OutlinedTextField(text, { text = it.take(500) }, Modifier.weight(1f), label = { Text("Add a comment") }, maxLines = 4)
                IconButton(
                    {
                        model.perform {
                            // replyTo is null for a top-level comment. If postComment throws, the
                            // lines after it don't run, so the typed text and reply target stay in
                            // place.
                            model.postComment(path, replyTo, text)
                            text = ""
                            replyTo = null
                            retry()
                        }
                    },
                    enabled = text.isNotBlank() && !model.busy,
                ) { Icon(Icons.Outlined.Send, "Post comment") }
            }
        }
    }
}

/**
 * Lets the user report an item of the given kind and id with a chosen reason and optional details.
 */
@Composable
fun ReportDialog(model: RepertoireModel, kind: String, id: Long, dismiss: () -> Unit) {
    // Each pair maps the label shown to the user to the value sent to model.report.
    val reasons = listOf("Spam" to "spam", "Harassment" to "harassment", "Hate" to "hate", "Inappropriate content" to "inappropriate", "Privacy" to "privacy", "Other" to "other")
    var reason by rememberSaveable { mutableStateOf<String?>(null) }
    var details by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        dismiss,
        {
            TextButton(
                {
                    model.perform {
                        // Blank details are sent as null. The dialog closes only after report
                        // returns.
                        model.report(kind, id, reason, details.ifBlank { null })
                        dismiss()
                    }
                },
                enabled = reason != null && !model.busy,
            ) { Text("Report") }
        },
        dismissButton = { TextButton(dismiss) { Text("Cancel") } },
        title = { Text("Report $kind") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                reasons.forEach { (label, value) ->
                    Row(Modifier.fillMaxWidth().clickable { reason = value }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(reason == value, { reason = value })
                        Text(label)
                    }
                }
                // Details are capped at 1000 characters.
                Field("Details (optional)", details, { details = it.take(1000) }, wide = true)
            }
        },
    )
}

/**
 * Shows preference switches and the blocked-musicians list, each loaded separately so that one
 * failing leaves the other usable.
 */
@Composable
fun PreferencesScreen(model: RepertoireModel) {
    val (current, reload) = remote(Unit) { model.api.obj("preferences") }
    val (blocks, retryBlocks) = remote(Unit) { model.api.list("me/blocks") { it } }
    // draft is reset whenever a freshly fetched preferences object arrives, and stays null while
    // loading or on error.
    var draft by remember(current.value) { mutableStateOf(current.value) }
    val settings = listOf(
        "notify_follows" to "New followers",
        "notify_likes" to "Likes on your activity",
        "show_own_posts" to "Show my posts in Discover",
        "post_learning_updates" to "Share new Learning pieces",
        "post_want_to_play_updates" to "Share new Want to Play pieces",
    )
    Form {
        draft?.let { data ->
            settings.forEach { (key, label) ->
                ListItem(
                    headlineContent = { Text(label) },
                    trailingContent = {
                        Switch(
                            checked = data.optBoolean(key),
                            onCheckedChange = { checked ->
                                model.perform {
                                    // Each toggle sends a single key. draft is then replaced with
                                    // the object model.preferences returns, so the switch shows
                                    // the server's stored value rather than a local flip.
                                    draft = model.preferences(mapOf(key to checked))
                                }
                            },
                            enabled = !model.busy,
                        )
                    },
                )
            }
        } ?: RemoteStatus(current.error, reload)
        HorizontalDivider()
        SectionTitle("Blocked musicians")
        when (val rows = blocks.value) {
            null -> RemoteStatus(blocks.error, retryBlocks)
            else -> {
                if (rows.isEmpty()) Text("No blocked musicians.")
                rows.forEach { row ->
                    ListItem(
                        headlineContent = { Text(row.optString("name")) },
                        trailingContent = {
                            TextButton(
                                {
                                    model.perform {
                                        // The empty callback ignores unblockUser's follow-up. The
                                        // block list is then reloaded so the row disappears.
                                        unblockUser(model, row) {}
                                        retryBlocks()
                                    }
                                },
                                enabled = !model.busy,
                            ) { Text("Unblock") }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Pages through practice history in batches of 30, using the number of records already held as the
 * next offset.
 */
@Composable
fun FullPracticeHistory(model: RepertoireModel, open: (Page) -> Unit) {
    val (history, retry) = remote(model.revision) {
        History(model.api.obj("practice/history", query = mapOf("limit" to "30")))
    }
    // Both values are remembered on the first page, so a new first page discards appended records.
    var records by remember(history.value) { mutableStateOf(history.value?.records ?: emptyList()) }
    // A full first page is taken to mean more may exist. For example, 30 records set hasMore; if
    // the next call with offset 30 returns 12, hasMore turns false. A total that is an exact
    // multiple of 30 costs one extra, empty load.
    var hasMore by remember(history.value) { mutableStateOf(records.size == 30) }
    Form {
        when (val value = history.value) {
            null -> RemoteStatus(history.error, retry)
            else -> {
                // copy keeps the first page's other fields but swaps in the accumulated records.
                PracticeHistory(value.copy(records = records), open, true)
                if (hasMore) {
                    TextButton(
                        {
                            model.perform {
                                val more = History(
                                    model.api.obj(
                                        "practice/history",
                                        query = mapOf("limit" to "30", "offset" to records.size.toString()),
                                    ),
                                ).records
                                records = records + more
                                hasMore = more.size == 30
                            }
                        },
                        enabled = !model.busy,
                    ) { Text("Load more") }
                }
            }
        }
    }
}

/**
 * Lists every saved piece with the given status, keyed by piece id; tapping a row opens its
 * details.
 */
@Composable
fun FullProfilePieces(model: RepertoireModel, status: Status, open: (Page) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(model.saved.forStatus(status), key = { it.id }) { piece ->
            PieceRow(piece, piece.composer) { open(Page.Details(piece)) }
        }
    }
}

@Composable
fun PracticeStats(model: RepertoireModel, open: (Page) -> Unit) {
    // Only 7 and 30 are offered. The choice survives configuration changes, and because it is part
    // of the remote key, changing it triggers a new request.
    var days by rememberSaveable { mutableIntStateOf(7) }
    val (stats, retry) = remote(model.revision, days) {
        model.api.obj(
            "practice/stats",
            query = mapOf("days" to days.toString(), "timezone" to ZoneId.systemDefault().id),
        )
    }
    SectionTitle("Practice activity")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(7, 30).forEach { option ->
            FilterChip(days == option, { days = option }, label = { Text("$option days") })
        }
    }
    val data = stats.value
    if (data == null) {
        RemoteStatus(stats.error, retry)
        // Returning early skips the chart and top pieces until stats have loaded.
        return
    }
    // One entry per day returned; a missing duration counts as 0.
    val seconds = data.getJSONArray("days").objects { it.optLong("duration_seconds") }
    Text("${duration(seconds.sum())} practiced", fontWeight = FontWeight.SemiBold)
    // Forced to at least 1 so the division below stays finite when every day is 0.
    val busiest = (seconds.maxOrNull() ?: 0L).coerceAtLeast(1L)
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(72.dp)) {
        // One bar per day, scaled to the busiest day; empty days get a faint minimum-height bar.
        val slot = size.width / seconds.size.coerceAtLeast(1)
        seconds.forEachIndexed { index, value ->
            val x = (index + 0.5f) * slot
            // Bar height is proportional to the day's share of the busiest day. For example, 1800
            // s against a busiest 3600 s fills half of the 72 dp. A zero day still gets 2 dp,
            // drawn at 0.25 alpha. With a 700 px width and 7 days, slot is 100 px, bar 0 is
            // centred at x = 50 and each bar is 60 px wide.
            val barHeight = (size.height * value / busiest).coerceAtLeast(2.dp.toPx())
            drawLine(
                color.copy(alpha = if (value == 0L) 0.25f else 1f),
                Offset(x, size.height),
                Offset(x, size.height - barHeight),
                slot * 0.6f,
            )
        }
    }
    // Each row holds a piece object and the total time spent on it in the chosen period.
    data.getJSONArray("top_pieces").objects { it }.forEach { row ->
        val piece = Piece(row.getJSONObject("piece"))
        PieceRow(piece, duration(row.optLong("duration_seconds"))) { open(Page.Details(piece)) }
    }
}

@Composable
fun PostAudio(model: RepertoireModel, post: Post) {
    val context = LocalContext.current
    // One player is kept for the whole time the post stays in composition.
    val audio = remember { PracticeAudio(context) }
    var file by remember { mutableStateOf<File?>(null) }
    var playing by remember { mutableStateOf(false) }
    // Releases the player and deletes the fetched file when the post leaves composition.
    DisposableEffect(audio) {
        onDispose {
            audio.close()
            file?.delete()
            file = null
        }
    }
    TextButton(
        {
            // The same button stops playback or starts it, depending on playing.
            if (playing) {
                audio.stopPlayback()
                playing = false
            } else {
                model.perform {
                    // The recording is fetched only on the first play; later plays reuse the
                    // stored file until disposal deletes it.
                    val recording = file ?: model.recordingFile(post, context).also { file = it }
                    // The completion callback resets playing, so the label returns to Listen when
                    // playback ends on its own.
                    audio.play(recording) { playing = false }
                    // Set only after play returns, so a failure in fetching or starting leaves the
                    // button in its Listen state.
                    playing = true
                }
            }
        },
        enabled = !model.busy,
    ) {
        Text(if (playing) "Stop recording playback" else "Listen to practice recording")
    }
}
