/*
 * The practice screen (Page.Practice): with no session, the repertoire to start one from; with one,
 * its timer, score, metronome, tuner, attempts, options and the finish dialog.
 */
package app.repertoire.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import app.repertoire.android.PracticeScreenLambdas as L

/**
 * Shows one of two views, depending on whether the model holds a practice session: a repertoire
 * list to start one from, or the running session. The session screen keeps its UI state in
 * remembered locals and reads the session itself from the model on each recomposition. One
 * PracticeAudio is shared by the attempts dialog, the score view's playback callback and the
 * lifecycle observer. The recording flag ties recording to the score, which cannot play while it
 * is true. A single nullable Panel value picks which overlay shows, so at most one of the tuner,
 * attempts, options, discard and finish dialogs is open at a time.
 */
private enum class Panel { Tuner, Attempts, Options, Discard, Finish }

@Composable
fun PracticePage(model: RepertoireModel, open: (Page) -> Unit, back: () -> Unit) {
    // A null session means nothing is being practised, so the chooser is shown instead of the
    // session.
    val practice = model.practice
    if (practice == null) PracticeChooser(model) else PracticeSession(model, practice, back)
}

@Composable
private fun PracticeChooser(model: RepertoireModel) {
    // Holds the piece whose instrument is being chosen; null keeps the instrument dialog closed.
    val choosing = remember { mutableStateOf<Piece?>(null) }
    val pieces = model.saved
    LazyColumn(Modifier.fillMaxSize()) {
        // The hint is added as an extra item, and the items call below then adds nothing.
        if (pieces.isEmpty()) item(content = L.emptyRepertoireHint)
        // Rows are keyed by piece id, so ids must be unique: LazyColumn rejects duplicate keys.
        items(pieces.size, key = { pieces[it].id }) { PracticeScreenItem(it, pieces, model, choosing) }
    }
    // The confirm slot is empty, because tapping an instrument both closes the dialog and starts
    // the session.
    choosing.value?.let { piece ->
        AlertDialog({ choosing.value = null }, {}, dismissButton = { TextButton({ choosing.value = null }, content = L.cancelButtonLabel) },
            title = L.chooseInstrumentTitle,
            text = {
                Column {
                    // A piece with no instruments leaves only the Cancel button.
                    model.practiceInstruments(piece.id).forEach { name ->
                        TextButton({ choosing.value = null; model.startPractice(piece, name) }) { Text(name) }
                    }
                }
            })
    }
}

/**
 * Builds the live session: header controls, clock, metronome, score area and the current overlay.
 * Score imports and removals bump scoreRevision, which reloads the score and rechecks the import.
 */
@Composable
private fun PracticeSession(model: RepertoireModel, practice: Practice, back: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // One audio object per composition of this screen, shared with the attempts dialog and score
    // playback.
    val audio = remember { PracticeAudio(context) }
    // Each bump re-keys the score load and the has-import check in the options dialog.
    val scoreRevision = remember { mutableIntStateOf(0) }
    // True while an attempt records. It blocks score playback and is reset when the app leaves the
    // foreground.
    val recording = remember { mutableStateOf(false) }
    // A save that failed earlier reopens the finish dialog, which sends the same session again.
    var dialog by remember { mutableStateOf(if (practice.saving) Panel.Finish else null) }
    // True while the metronome row is shown and clicking; starting score playback turns it off.
    var ticking by remember { mutableStateOf(false) }
    // Tempo and beat count survive configuration changes; they start at 80 bpm in 4.
    var bpm by rememberSaveable { mutableIntStateOf(80) }
    var beats by rememberSaveable { mutableIntStateOf(4) }
    // Set by the score view; it hides the header rows and the practice-without-sheet-music button
    // above the score.
    var controlsHidden by remember { mutableStateOf(false) }
    // Records whether the clock was running when Finish was tapped, so Keep practicing can restart
    // it.
    var resumeAfterFinish by remember { mutableStateOf(false) }
    // The action waiting on the permission prompt, run only if access is granted.
    var onMicrophone by remember { mutableStateOf<(() -> Unit)?>(null) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onMicrophone?.invoke()
        // Cleared on refusal as well, so a later grant never runs an old action.
        onMicrophone = null
    }
    // The tuner and recordings need the microphone, which is asked for at the moment it is first used.
    val microphone: (() -> Unit) -> Unit = { next ->
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) next()
        else { onMicrophone = next; permission.launch(Manifest.permission.RECORD_AUDIO) }
    }
    // A cancelled picker returns null, and nothing is imported.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.perform { importScoreAndBumpRevision(model, practice, uri, scoreRevision) }
    }
    DisposableEffect(owner, audio) {
        // Leaving the foreground ends recording and playback; the practice timer keeps running.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) { audio.close(); recording.value = false } }
        owner.lifecycle.addObserver(observer)
        ActivePracticeDisposable(owner, observer, audio)
    }
    // Elapsed realtime is monotonic, so changes to the wall clock don't jump the timer.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on the start time, so pausing (started becomes null) cancels the loop and resuming
    // starts it again.
    LaunchedEffect(practice.started, owner) {
        // The clock ticks only while the screen is visible.
        if (practice.started != null) owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The loop ends only by cancellation; repeatOnLifecycle cancels it below STARTED and
            // relaunches it on return.
            while (true) { now = SystemClock.elapsedRealtime(); delay(1000) }
        }
    }
    // An empty list means the piece has no score: neither an import nor a catalogue edition.
    val (score, retryScore) = remote(practice.pieceId, scoreRevision.intValue) {
        listOfNotNull(model.scoreLibrary.read(model.api, model.accountKey, practice.pieceId))
    }
    // The plan is loaded once per piece, and the target stays null until it arrives.
    val (plan) = remote(practice.pieceId) { model.api.obj("practice-assistant/${practice.pieceId}") }
    val target = plan.value?.let { targetFor(it, practice.instrument) }
    Column(Modifier.fillMaxSize()) {
        if (!controlsHidden) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back leaves the session in the model, so reopening the page returns to it.
                IconButton(back, content = L.minimizeIcon)
                Column(Modifier.weight(1f)) {
                    Text(practice.title, fontWeight = FontWeight.SemiBold)
                    if (practice.composer.isNotBlank()) Text(practice.composer, style = MaterialTheme.typography.bodySmall)
                }
                IconButton({ ticking = !ticking }, content = L.metronomeIcon)
                // The tuner opens only once microphone access is granted.
                IconButton({ microphone { dialog = Panel.Tuner } }, content = L.tunerIcon)
                IconButton({ dialog = Panel.Attempts }, content = L.practiceAttemptsIcon)
                IconButton({ dialog = Panel.Options }, content = L.practiceOptionsIcon)
            }
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Reading now here is what recomposes the clock text each second.
                Text(clock(practice.elapsed(now)), Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                val running = practice.started != null
                // Pausing is disabled while busy, while saving, or while a partner session is
                // pending.
                IconButton({ model.togglePractice() }, enabled = !model.busy && !practice.saving && practice.partnerId == null) {
                    Icon(if (running) Icons.Default.Pause else Icons.Default.PlayArrow, if (running) "Pause practice" else "Resume practice")
                }
                // running is read before pauseForFinish, so the flag holds the state from before
                // the pause.
                TextButton({ resumeAfterFinish = running; model.pauseForFinish(); dialog = Panel.Finish }, content = L.finishTextButtonLabel)
            }
            if (practice.partnerId != null) Column(Modifier.padding(horizontal = 16.dp)) {
                Text(model.invitationStatus ?: "Waiting for your practice partner")
                Row {
                    Button({ model.startSolo() }, enabled = !model.busy, content = L.practiceSoloLabel)
                    TextButton(back, content = L.minimizeTextButtonLabel)
                }
            }
            if (ticking) Metronome(bpm, beats, { b, n -> bpm = b; beats = n }) { ticking = false }
        }
        val document = score.value?.firstOrNull()
        // Branch order matters: hidden first, then a load error, then loading (null), then an
        // empty result.
        when {
            practice.hidden -> TextButton({ model.changeScoreVisibility(false) }, content = L.showSheetMusicLabel)
            score.error != null -> Column(Modifier.padding(16.dp)) {
                Text(score.error, color = MaterialTheme.colorScheme.error)
                TextButton(retryScore, content = L.retryScoreLabel)
            }
            score.value == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            document == null -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("There is no sheet music for this piece yet.")
                // Any MIME type is offered to the picker.
                Button({ importer.launch(arrayOf("*/*")) }, content = L.importMusicXmlButtonLabel)
                TextButton({ model.changeScoreVisibility(true) }, content = L.practiceWithoutSheetMusicLabel)
            }
            else -> {
                if (!controlsHidden) TextButton({ model.changeScoreVisibility(true) }, content = L.practiceWithoutSheetMusicLabel)
                // Playback is refused while recording or while the tuner is open.
                ScoreView(model, practice.pieceId, document, practice.instrument, practice.startBar, practice.endBar, target,
                    canPlay = !recording.value && dialog != Panel.Tuner, modifier = Modifier.weight(1f).fillMaxWidth(),
                    onEndBar = { bar -> model.changePractice { copy(endBar = bar) } },
                    onMeter = { tempo, count -> tempo?.let { bpm = it.coerceIn(30, 240) }; count?.let { beats = it.coerceIn(1, 12) } },
                    onPlayback = { ticking = false; audio.stopPlayback() },
                    onControlsHidden = { controlsHidden = it })
            }
        }
    }
    val close = { dialog = null }
    when (dialog) {
        Panel.Tuner -> Tuner(close)
        Panel.Attempts -> Attempts(model, practice, audio, recording, microphone, close)
        Panel.Options -> AlertDialog(close, { TextButton(close, content = L.doneLabel) }, title = L.practiceOptionsTitle, text = {
            Column {
                TextButton({ dialog = null; importer.launch(arrayOf("*/*")) }, content = L.importMusicXmlLabel)
                // The check is recomputed only when scoreRevision changes, which happens after an
                // import or a removal.
                if (remember(scoreRevision.intValue) { model.scoreLibrary.hasImport(model.accountKey, practice.pieceId) })
                    TextButton({ dialog = null; model.perform { removeImportAndBumpRevision(model, practice, scoreRevision) } }, content = L.removeImportedScoreLabel)
                TextButton({ dialog = Panel.Discard }, content = L.discardSessionLabel)
            }
        })
        Panel.Discard -> AlertDialog(close, { TextButton({ dialog = null; model.discardPractice(back) }, enabled = !model.busy, content = L.discardLabel) },
            dismissButton = { TextButton(close, content = L.keepSessionLabel) }, title = L.discardSessionQuestion)
        // The clock is resumed only if it ran before Finish and is still paused, so togglePractice
        // can only start it here.
        Panel.Finish -> FinishDialog(model, practice, target, keep = {
            dialog = null
            if (resumeAfterFinish && model.practice?.started == null) model.togglePractice()
        }) { dialog = null; back() }
        null -> {}
    }
}

/**
 * Shows the metronome controls. The slider commits its tempo only on release, the beat buttons
 * keep the count between 1 and 12, and tap tempo derives bpm from recent taps; each change goes
 * through change.
 */
@Composable
private fun Metronome(bpm: Int, beats: Int, change: (Int, Int) -> Unit, done: () -> Unit) {
    // The click track is rebuilt for each tempo and metre and released when it changes or closes.
    DisposableEffect(bpm, beats) { ReleaseAudioTrackOnDispose(runCatching { metronome(bpm, beats) }.getOrNull()) }
    // Local slider value, reset whenever bpm changes; the track is rebuilt only on release, not
    // during a drag.
    var dragged by remember(bpm) { mutableFloatStateOf(bpm.toFloat()) }
    // A plain list, not state, so recording taps causes no recomposition.
    val taps = remember { mutableListOf<Long>() }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            L.metronomeLabel()
            Spacer(Modifier.weight(1f))
            TextButton(done, content = L.metronomeDoneLabel)
        }
        Text("${dragged.roundToInt()} bpm")
        Slider(dragged, { dragged = it }, valueRange = 30f..240f, onValueChangeFinished = { change(dragged.roundToInt(), beats) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ change(bpm, beats - 1) }, enabled = beats > 1, content = L.fewerBeatsIcon)
            Text("$beats beats")
            IconButton({ change(bpm, beats + 1) }, enabled = beats < 12, content = L.moreBeatsIcon)
            TextButton({
                val at = SystemClock.elapsedRealtime()
                // A pause of over two seconds starts a new count; the last five taps set the tempo.
                if (taps.isNotEmpty() && at - taps.last() > 2000) taps.clear()
                taps += at
                // At most five taps are kept, the oldest dropped first.
                if (taps.size > 5) taps.removeAt(0)
                // Four intervals over 2000 ms give 60000 × 4 / 2000 = 120 bpm. The at > first
                // check avoids dividing by zero when taps share a timestamp.
                if (taps.size > 1 && at > taps.first()) change((60_000.0 * (taps.size - 1) / (at - taps.first())).roundToInt().coerceIn(30, 240), beats)
            }, content = L.tapTempoLabel)
        }
    }
}

/**
 * Shows detected pitch in a dialog while tune runs. The detection lives in a LaunchedEffect, so
 * closing the dialog cancels it.
 */
@Composable
private fun Tuner(close: () -> Unit) {
    // An empty label means no note has been detected yet.
    val pitch = remember { mutableStateOf(Pitch("", 0)) }
    var failure by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            // Null detections are ignored, so the last note stays on screen.
            tune { detected -> detected?.let { updatePitchOnMain(it, pitch) } }
        } catch (e: CancellationException) {
            // Cancellation from closing the dialog is rethrown, not shown as a failure.
            throw e
        } catch (e: Exception) {
            failure = message(e)
        }
    }
    AlertDialog(close, { TextButton(close, content = L.tunerDoneLabel) }, title = L.tunerLabel, text = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val current = pitch.value
            when {
                // A failure takes precedence over any detected note.
                failure != null -> Text(failure.orEmpty())
                current.label.isEmpty() -> Text("Play a note")
                else -> {
                    Text(current.label, style = MaterialTheme.typography.displayMedium)
                    // The sign is always shown: 12 gives "+12 cents", and -7 gives "-7 cents".
                    Text(if (current.cents == 0) "In tune" else "%+d cents".format(current.cents))
                }
            }
        }
    })
}

/**
 * Lists recorded attempts for the piece, with recording, playback, deletion and choosing the one
 * attached to the session. The list is reread after deletes and whenever recording starts or
 * stops.
 */
@Composable
private fun Attempts(model: RepertoireModel, practice: Practice, audio: PracticeAudio, recording: MutableState<Boolean>,
    microphone: (() -> Unit) -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    // Bumped after a delete so the file list is read again.
    var version by remember { mutableIntStateOf(0) }
    // Rereading on recording changes makes a just-finished attempt appear.
    val files = remember(version, recording.value) { model.attempts.list(model.accountKey, practice.pieceId) }
    var playing by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<File?>(null) }
    fun label(file: File) = "Attempt · " + DateUtils.formatDateTime(context, file.lastModified(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
    AlertDialog(close, { TextButton(close, content = L.attemptsDoneLabel) }, title = L.practiceAttemptsLabel, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Button({
                if (recording.value) { audio.stopRecording(); recording.value = false }
                else microphone {
                    // The file is created before recording starts; any failure there or in record
                    // becomes a model error.
                    try { audio.record(model.attempts.create(model.accountKey, practice.pieceId)); playing = null; recording.value = true }
                    catch (e: Exception) { model.error = "Couldn\u2019t start recording." }
                }
            }) { Text(if (recording.value) "Stop recording" else "Record attempt") }
            if (files.isEmpty()) Text("No attempts yet.", Modifier.padding(vertical = 8.dp))
            files.forEach { file ->
                val attached = practice.attachment == file.name
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The attached attempt goes out with the session when it is shared.
                    Row(Modifier.weight(1f).selectable(attached) { model.changePractice { copy(attachment = if (attached) null else file.name) } },
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(attached, null)
                        Text(label(file))
                    }
                    IconButton({
                        if (playing == file.name) { audio.stopPlayback(); playing = null }
                        else runCatching { audio.play(file) { playing = null }; playing = file.name }
                    }) {
                        Icon(if (playing == file.name) Icons.Default.Stop else Icons.Default.PlayArrow, if (playing == file.name) "Stop attempt" else "Play attempt")
                    }
                    IconButton({ deleting = file }, content = L.deleteAttemptIcon)
                }
            }
        }
    })
    deleting?.let { file ->
        AlertDialog({ deleting = null }, {
            TextButton({
                // Playback of this file is stopped before the file is deleted.
                if (playing == file.name) { audio.stopPlayback(); playing = null }
                file.delete()
                // Deleting the attached attempt also detaches it from the session.
                if (practice.attachment == file.name) model.changePractice { copy(attachment = null) }
                deleting = null; version++
            }, content = L.deleteLabel)
        }, dismissButton = { TextButton({ deleting = null }, content = L.cancelDeleteLabel) }, title = L.deleteAttemptQuestion)
    }
}

/**
 * The finish dialog. Note and sharing start from the session's saved values and survive
 * configuration changes. Finish sends them with the attachment and target, and calls finished on
 * success.
 */
@Composable
private fun FinishDialog(model: RepertoireModel, practice: Practice, target: Int?, keep: () -> Unit, finished: () -> Unit) {
    var note by rememberSaveable { mutableStateOf(practice.note.orEmpty()) }
    var publish by rememberSaveable { mutableStateOf(practice.publish) }
    // The note is trimmed before it is sent.
    AlertDialog(keep, { Button({ model.finishPractice(note.trim(), publish, practice.attachment, target, finished) }, enabled = !model.busy, content = L.finishButtonLabel) },
        dismissButton = { if (!practice.saving) TextButton(keep, content = L.keepPracticingLabel) },
        title = L.finishPracticeTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${duration(practice.elapsed())} practiced")
                // A session that is being saved is sent again as it was, so it can no longer be edited.
                if (!practice.saving) {
                    Field("Note", note, { note = it }, wide = true)
                    Row(Modifier.toggleable(publish) { publish = it }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(publish, null)
                        Text("Share on Discover")
                    }
                }
                // The notice appears only when an attempt is attached and sharing is on.
                if (practice.attachment != null && publish) Text("Your attached attempt is shared with it.")
                Text(practice.endBar?.let { "Ended at bar $it" } ?: "Choose Finish on a bar of the score to note where you ended.")
            }
        })
}

/** 75 gives "1:15", 3725 "1:02:05". */
private fun clock(seconds: Long) =
    if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60) else "%d:%02d".format(seconds / 60, seconds % 60)
