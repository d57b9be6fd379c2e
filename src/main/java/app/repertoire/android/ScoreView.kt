/*
 * Shows a MusicXML score in a WebView whose page and sounds come from app assets and the score
 * library, with Compose controls for playback, bar loops, zoom, accompaniment and per-part volume.
 * Commands go to the page as evaluateJavascript calls: loadScore once the page finishes loading,
 * then effects that run only while ready is true. Events come back through the practiceScore
 * bridge, whose send parses JSON and posts it to the UI thread, where onEvent updates state and
 * calls the caller's callbacks. scoreResource answers every request the WebViewClient intercepts,
 * returning a 404 for anything it does not recognise.
 */
package app.repertoire.android

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.io.ByteArrayInputStream
import java.io.InputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * scoreResource serves only this host, and SCORE_PAGE uses it, so the page and everything it loads
 * by relative path go through scoreResource.
 */
private const val SCORE_HOST = "appassets.androidplatform.net"
internal const val SCORE_PAGE = "https://appassets.androidplatform.net/score/index.html"

@Composable
@SuppressLint("SetJavaScriptEnabled")
fun ScoreView(
    model: RepertoireModel,
    pieceId: Long,
    document: ScoreDocument,
    instrument: String?,
    previousBar: Int?,
    endBar: Int?,
    targetBar: Int?,
    canPlay: Boolean,
    modifier: Modifier,
    onEndBar: (Int) -> Unit,
    onMeter: (Int?, Int?) -> Unit,
    onPlayback: () -> Unit,
    onControlsHidden: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val preferences = remember { context.getSharedPreferences("score-player", Context.MODE_PRIVATE) }
    // Combines account and piece so part volumes are kept per account and piece; each part's
    // volume is stored under "$volumeKey-<part id>".
    val volumeKey = "${model.accountKey}-$pieceId"
    // Empty when instrument is null or no part has that name; in that case loadScore gets an empty
    // array and the accompaniment toggle is hidden.
    val instrumentParts = remember(instrument, document) { document.parts.filter { it.name == instrument }.map { it.id } }
    // A stored value outside 0..4 falls back to 0, so the indexOf lookups in the zoom buttons
    // always find a value in zoomLevels.
    var zoom by remember { mutableIntStateOf(preferences.getInt("zoom", 0).takeIf { it in 0..4 } ?: 0) }
    var includeOtherParts by remember { mutableStateOf(preferences.getBoolean("play-other-parts", false)) }
    // Index-aligned with document.parts and defaults to 1f per part; it is re-read when the
    // document or volumeKey changes.
    var partVolumes by remember(document, volumeKey) {
        mutableStateOf(document.parts.map { preferences.getFloat("$volumeKey-${it.id}", 1f) })
    }
    var info by remember { mutableStateOf(false) }
    var ready by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    // -1 means no bar is selected; play from the button clamps it to 0.
    var selected by remember { mutableIntStateOf(-1) }
    // -1 means no loop start is pending.
    var loopFrom by remember { mutableIntStateOf(-1) }
    var controlsHidden by remember { mutableStateOf(false) }
    // Null before the factory runs, after release and after a renderer crash; in those states
    // runScript does nothing.
    var score by remember { mutableStateOf<WebView?>(null) }

    fun runScript(script: String) {
        score?.evaluateJavascript(script, null)
    }

    // playing is cleared at once instead of waiting for a "stopped" event from the page.
    fun stop() {
        runScript("stopScore()")
        playing = false
    }

    // Does nothing unless canPlay and ready. For example, play(3, 7, true) sends "playScore(3, 7,
    // true).catch(...); markRange(3, 7, 'loop-bar');", and a rejected playScore promise sends a
    // "stopped" event so playing is reset.
    fun play(first: Int, last: Int, loop: Boolean) {
        if (canPlay && ready) {
            onPlayback()
            playing = true
            runScript(
                "playScore($first, $last, $loop).catch(() => send({type:'stopped'})); " +
                    if (loop) "markRange($first, $last, 'loop-bar');" else ""
            )
        }
    }

    // Rebuilt when any listed key changes; the bridge reaches the newest instance through
    // currentOnEvent.
    val onEvent = remember(onMeter, previousBar, onControlsHidden, onEndBar, canPlay, onPlayback) {
        { event: JSONObject ->
            when (event.optString("type")) {
                "ready" -> {
                    // Setting ready starts the LaunchedEffects below, which push bar marks,
                    // playback settings and layout to the page.
                    ready = true
                    failed = false
                    onMeter(event.positiveInt("tempo"), event.positiveInt("beats"))
                    // When previousBar is known, the score scrolls back to that bar once it has
                    // loaded.
                    previousBar?.let { runScript("scrollToBar($it)") }
                }
                "failed" -> failed = true
                "controls" -> {
                    // Storing the flag hides the control row, and the caller is told so it can
                    // hide its own controls too.
                    controlsHidden = event.optBoolean("hidden"); onControlsHidden(controlsHidden)
                }
                "selection" -> selected = event.optInt("index", -1)
                "action" -> {
                    // A missing index reads as -1, so the action is ignored.
                    val index = event.optInt("index", -1)
                    if (index >= 0) when (event.optString("action")) {
                        "loopFrom" -> {
                            loopFrom = index; runScript("mark($index, 'loop-start')")
                        }
                        "loopTo" -> if (loopFrom >= 0 && canPlay) {
                            runScript("mark(-1, 'loop-start')")
                            // Taps can come in either order: a start at bar 9 and an end at bar 4
                            // loops bars 4 to 9.
                            play(minOf(loopFrom, index), maxOf(loopFrom, index), true)
                            loopFrom = -1
                        }
                        "finish" -> event.positiveInt("bar")?.let(onEndBar)
                        "cancelLoop" -> {
                            loopFrom = -1; runScript("mark(-1, 'loop-start')")
                        }
                    }
                }
                "stopped" -> playing = false
            }
        }
    }
    // The bridge object is created once in the factory, so it has to read through this state to
    // get the onEvent that holds current values.
    val currentOnEvent by rememberUpdatedState(onEvent)
    LaunchedEffect(ready, endBar, targetBar) {
        if (ready) {
            // Runs again when readiness or either bar changes; a null bar is sent as 0.
            runScript("markBar(${endBar ?: 0}, 'end-bar'); setTarget(${targetBar ?: 0}, 'Today\u2019s target')")
        }
    }
    LaunchedEffect(ready, includeOtherParts, partVolumes) {
        if (ready) {
            // Volumes go as a JSON array in document.parts order, matching the partVolumes
            // indices.
            runScript("setAccompaniment($includeOtherParts); setPartVolumes(${JSONArray(partVolumes)});")
        }
    }
    LaunchedEffect(ready, zoom) {
        if (ready) {
            // After the layout is redrawn at the new zoom, the selected bar is marked and revealed
            // again; with no selection -1 is passed.
            runScript("renderLayout($zoom); mark($selected, 'selected-bar'); revealIndex($selected)")
        }
    }
    LaunchedEffect(canPlay) {
        // Also runs on first composition, when score may still be null and only playing is
        // cleared.
        if (!canPlay) stop()
    }
    DisposableEffect(Unit) {
        // Shows the caller's controls again when this view leaves composition, so they do not stay
        // hidden.
        onDispose { onControlsHidden(false) }
    }
    DisposableEffect(owner, score) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stop()
        }
        // Playback stops on ON_STOP, so the score does not keep playing while the screen is not
        // visible.
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    Column(modifier) {
        if (ready && !controlsHidden) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // Plays from the selected bar, or bar 0 with no selection, through Int.MAX_VALUE
                // as the last bar.
                IconButton({ if (playing) stop() else play(selected.coerceAtLeast(0), Int.MAX_VALUE, false) }, enabled = canPlay) {
                    Icon(
                        if (playing) Icons.Default.Stop else Icons.Default.PlayArrow,
                        if (playing) "Stop score playback" else "Play from selected bar"
                    )
                }
                // Shown only when the instrument matches some but not all parts, so there is
                // something to add or mute.
                if (instrumentParts.isNotEmpty() && document.parts.size > instrumentParts.size) {
                    IconButton({ includeOtherParts = !includeOtherParts; preferences.edit().putBoolean("play-other-parts", includeOtherParts).apply() }) {
                        Icon(
                            if (includeOtherParts) Icons.Default.Groups else Icons.Default.Person,
                            if (includeOtherParts) "Mute other parts" else "Play other parts"
                        )
                    }
                }
                if (document.parts.size > 1) {
                    IconButton({ info = true }) { Icon(Icons.Default.MusicNote, null) }
                }
                // Zoom steps in order; 0 sits at the end of the list
                val zoomLevels = listOf(1, 2, 3, 4, 0)
                // Moves one step later in zoomLevels, 1→2→3→4→0; it is disabled at 0 because index
                // 4 + 1 would be out of range.
                IconButton({ zoom = zoomLevels[zoomLevels.indexOf(zoom) + 1]; preferences.edit().putInt("zoom", zoom).apply() }, enabled = zoom != 0) { Text("-") }
                // Moves one step earlier, 0→4→3→2→1; for example zoom 0 sits at index 4 and
                // becomes 4. It is disabled at 1, which sits at index 0.
                IconButton({ zoom = zoomLevels[zoomLevels.indexOf(zoom) - 1]; preferences.edit().putInt("zoom", zoom).apply() }, enabled = zoom != 1) { Text("+") }
            }
        }
        if (!ready && !failed) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (failed) {
            Text("Couldn\u2019t display this MusicXML score.", Modifier.padding(16.dp))
            // Clearing failed brings the AndroidView back; the failed branch had removed it, so
            // the factory builds a new WebView and loads the page again.
            TextButton({
                failed = false
                ready = false
                playing = false
            }) { Text("Try again") }
        } else {
            AndroidView(
                factory = {
                    WebView(context).apply {
                        // Kept so runScript and the effects can reach this WebView.
                        score = this
                        contentDescription = "Sheet music"
                        settings.javaScriptEnabled = true
                        // Local files and content URIs are not reachable; the page is served over
                        // the intercepted https host instead.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // Lets the page start audio from playScore without a tap inside the web
                        // content.
                        settings.mediaPlaybackRequiresUserGesture = false
                        addJavascriptInterface(
                            object {
                                @JavascriptInterface
                                fun send(message: String) {
                                    // Messages that are not valid JSON objects are dropped.
                                    val event = runCatching { JSONObject(message) }.getOrNull() ?: return
                                    // JavascriptInterface methods run on a WebView background
                                    // thread, so the event is posted to the UI thread before
                                    // Compose state is touched.
                                    post { currentOnEvent(event) }
                                }
                            },
                            "practiceScore"
                        )
                        webViewClient = object : WebViewClient() {
                            // scoreResource always returns a response, a 404 when it cannot serve
                            // the path, so no intercepted request falls through to the network.
                            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
                                scoreResource(context, model.scoreLibrary, request.url)

                            override fun onPageFinished(view: WebView, url: String) {
                                // The XML bytes are decoded as UTF-8 and quoted into a JavaScript
                                // string literal, then sent with the instrument part ids and the
                                // zoom level.
                                view.evaluateJavascript(
                                    "loadScore(${JSONObject.quote(document.xml.decodeToString())}, ${JSONArray(instrumentParts)}, $zoom)",
                                    null
                                )
                            }

                            // Drops the dead WebView and shows the failure text; returning true
                            // tells the WebView the app has handled the crash, so the app process
                            // is not killed.
                            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                                if (score == view) score = null
                                ready = false
                                failed = true
                                return true
                            }
                        }
                        loadUrl(SCORE_PAGE)
                    }
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
                onRelease = {
                    it.removeJavascriptInterface("practiceScore")
                    it.stopLoading()
                    it.destroy()
                    if (score == it) score = null
                }
            )
        }
    }
    // Each slider change replaces partVolumes, which reruns the setPartVolumes effect, and saves
    // the new value for that part.
    if (info) AlertDialog(
        { info = false },
        { TextButton({ info = false }) { Text("Done") } },
        title = { Text("Part volumes") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                document.parts.forEachIndexed { index, part ->
                    Text(part.name)
                    // The list is copied before the change so the state gets a new value and the
                    // effects keyed on partVolumes run again.
                    Slider(
                        partVolumes[index],
                        { value -> partVolumes = partVolumes.toMutableList().also { it[index] = value }; preferences.edit().putFloat("$volumeKey-${part.id}", value).apply() },
                        valueRange = 0f..1f
                    )
                }
            }
        }
    )
}

/**
 * Serves a request only when it is https to SCORE_HOST and its path has a known type; anything
 * else, or any open that throws, becomes an empty 404.
 */
internal fun scoreResource(context: Context, library: ScoreLibrary, uri: Uri): WebResourceResponse {
    val path = uri.path ?: ""
    // A null type means the path is not served at all.
    val mimeType = when {
        path == "/score/index.html" -> "text/html"
        path in listOf("/score/reader.js", "/score/opensheetmusicdisplay.min.js") -> "application/javascript"
        path.endsWith(".mp3") -> "audio/mpeg"
        else -> null
    }
    val stream: InputStream? = if (uri.host == SCORE_HOST && uri.scheme == "https" && mimeType != null) {
        runCatching {
            when {
                // The file name after the prefix goes to the library, so "/score/piano/C4.mp3"
                // passes "C4.mp3".
                path.startsWith("/score/piano/") -> library.pianoSample(path.removePrefix("/score/piano/"))
                // Only the last path segment is checked and opened: "cello-Cs3-f.mp3" matches,
                // while "cello-C#3.mp3" does not and gets a 404.
                path.startsWith("/score/strings/") &&
                    Regex("(violin|viola|cello|bass)-[A-G]s?[0-9]-(p|f)\\.mp3").matches(path.substringAfterLast('/')) ->
                    context.assets.open("score/strings/" + path.substringAfterLast('/'))
                // Non-audio paths are opened from assets without the leading slash, so
                // "/score/reader.js" opens "score/reader.js"; other mp3 paths return null.
                mimeType != "audio/mpeg" -> context.assets.open(path.removePrefix("/"))
                else -> null
            }
        }.getOrNull()
    } else {
        null
    }
    if (stream != null) {
        // A charset is given only for the text types; audio is sent with none.
        return WebResourceResponse(mimeType, if (mimeType != "audio/mpeg") "UTF-8" else null, stream)
    }
    // Unknown or unreadable resources get a 404 with an empty body.
    return WebResourceResponse("text/plain", "UTF-8", 404, "Not found", emptyMap(), ByteArrayInputStream("".toByteArray()))
}
