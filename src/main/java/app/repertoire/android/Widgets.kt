/*
 * The small building blocks every screen shares: a scrolling form, titles, text fields, load and
 * error states, the remote loader behind each screen, and the rows for musicians and pieces.
 */
package app.repertoire.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

/**
 * Fills the screen and scrolls vertically; padding comes after the scroll modifier, so it sits
 * inside the scrolled content and scrolls with it, and children are spaced 12dp apart.
 */
@Composable
fun Form(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
}

/**
 * A wide field wraps and shows at least three lines, otherwise it stays on one line; passing
 * KeyboardType.Password also masks the typed text, so callers need no separate password flag.
 */
@Composable
fun Field(label: String, value: String, onValueChange: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text, wide: Boolean = false) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = !wide, minLines = if (wide) 3 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
fun Loading() {
    // The spinner sits at the top centre rather than mid-screen, 24dp in from the edges.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) { CircularProgressIndicator() }
}

@Composable
fun LoadError(message: String, retry: () -> Unit) {
    // The message shows in the theme's error colour above a Retry button that calls retry
    // directly.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Button(retry) { Text("Retry") }
    }
}

/** Progress while a load runs, otherwise its error with Retry. */
@Composable
fun RemoteStatus(error: String?, retry: () -> Unit) {
    // A null error always shows the spinner, even when a value has already loaded, so callers
    // decide when this is shown.
    if (error == null) CircularProgressIndicator(Modifier.padding(8.dp)) else LoadError(error, retry)
}

/**
 * Loads once per set of keys and again on each retry. A retry keeps the last value on screen while
 * it reloads; new keys start empty.
 */
@Composable
fun <T> remote(vararg keys: Any?, load: suspend () -> T): Pair<Remote<T>, () -> Unit> {
    // Remembered without keys, so the attempt count survives key changes; bumping it is what
    // restarts the effect on retry.
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on the caller's keys, so new keys replace the state with an empty Remote and drop the
    // old value.
    var state by remember(*keys) { mutableStateOf(Remote<T>()) }
    // Restarts on a key change or a retry, cancelling any load still running from the previous
    // run.
    LaunchedEffect(*keys, attempt) {
        // Clearing the error first keeps the old value while RemoteStatus switches from the error
        // back to progress.
        state = state.copy(error = null)
        state = try {
            Remote(load())
        } catch (failure: CancellationException) {
            // Rethrown so a cancelled run ends quietly instead of storing the cancellation as an
            // error message.
            throw failure
        } catch (failure: Exception) {
            // A failed load keeps whatever value was already there and records message(failure)
            // beside it.
            Remote(state.value, message(failure))
        }
    }
    // Each call of the returned lambda bumps attempt by one, which relaunches the effect above.
    return state to { attempt++ }
}

@Composable
fun MusicianRow(model: RepertoireModel, musician: Musician, subtitle: String? = null, onClick: () -> Unit) {
    // A given subtitle wins over the instrument; with neither, supportingContent is null and the
    // row has no second line.
    ListItem(
        headlineContent = { Text(musician.name) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = (subtitle ?: musician.instrument.takeIf(String::isNotBlank))?.let { { Text(it) } },
        leadingContent = { Avatar(model, musician) },
    )
}

/** The musician's photo, or their initial on the accent colour while there is none. */
@Composable
fun Avatar(model: RepertoireModel, musician: Musician, side: Int = 40) {
    // Reloads when the musician's id or avatar changes; any failure yields null, so the initial is
    // shown instead.
    val image by produceState<ByteArray?>(null, musician.id, musician.avatar) {
        value = runCatching { model.api.avatar(musician) }.getOrNull()
    }
    // Decoded only when the bytes change; bytes that fail to decode also give null and fall back
    // to the initial.
    val bitmap = remember(image) { image?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    // Both branches share this size and circular clip, so photo and initial take the same space.
    val shape = Modifier.size(side.dp).clip(CircleShape)
    if (bitmap != null) Image(bitmap, musician.name, shape, contentScale = ContentScale.Crop)
    else Box(shape.background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        // An empty name gives an empty circle, since take(1) returns nothing.
        Text(musician.name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

@Composable
fun PieceRow(piece: Piece, label: String? = null, score: Double? = null, flag: Boolean = false, onClick: () -> Unit) {
    // A blank subtitle is dropped before joining, so with no label the supporting line may be
    // empty; the badge appears only when score is non-null.
    ListItem(
        headlineContent = { Text(piece.title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = { Text(listOfNotNull(piece.subtitle.ifBlank { null }, label).joinToString(" · ")) },
        trailingContent = score?.let { { Score(it, flag) } },
    )
}

/** A score badge; themed scores take the accent, others a neutral tone. */
@Composable
fun Score(score: Double, themed: Boolean) {
    val colors = MaterialTheme.colorScheme
    // One decimal place in the default locale, so 8.46 shows as "8.5" and the separator follows
    // the device language.
    Text(
        "%.1f".format(score),
        Modifier.background(if (themed) colors.primary else Color(0xff3a3a3c), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (themed) colors.onPrimary else Color.White, fontWeight = FontWeight.Bold,
    )
}

/** 45 gives "45s", 600 "10 min", 3900 "1 h 5 min". */
fun duration(seconds: Long): String = when {
    // Leftover seconds are dropped and minutes always shown: 3600 gives "1 h 0 min", 7260 gives "2
    // h 1 min", and 90 falls to the next case as "1 min".
    seconds >= 3600 -> "${seconds / 3600} h ${seconds % 3600 / 60} min"
    seconds >= 60 -> "${seconds / 60} min"
    else -> "${seconds}s"
}

/** Total practice time and the sessions; the short form shows the latest five. */
@Composable
fun PracticeHistory(history: History, open: (Page) -> Unit, full: Boolean) {
    Text("${duration(history.total)} practiced in all", fontWeight = FontWeight.SemiBold)
    // With no records only this line shows, since the loop below then draws nothing.
    if (history.records.isEmpty()) Text("No practice yet.")
    (if (full) history.records else history.records.take(5)).forEach { record ->
        PieceRow(record.piece, listOfNotNull(duration(record.seconds),
            record.startBar?.let { start -> "bars $start–${record.endBar ?: start}" }, record.note).joinToString(" · ")) {
            // Tapping opens that record's piece; a record with a start bar but no end bar is
            // labelled as one bar, such as "bars 12–12", and one without a start bar has no bars
            // part.
            open(Page.Details(record.piece))
        }
    }
}
