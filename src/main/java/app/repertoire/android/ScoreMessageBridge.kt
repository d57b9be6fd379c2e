/*
 * Receives JSON text from page script and hands each parsed object to the listener current at the
 * time, on the WebView's thread.
 */
package app.repertoire.android

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.State
import org.json.JSONObject

private class ScoreMessageBridge(
    private val view: WebView,
    private val listener: State<(JSONObject) -> Unit>
) {
    @JavascriptInterface
    fun postMessage(body: String) {
        // Bodies over 4,096 characters are dropped, as is text that fails to parse.
        if (body.length > 4_096) return
        view.post { runCatching { JSONObject(body) }.getOrNull()?.let(listener.value) }
    }
}
