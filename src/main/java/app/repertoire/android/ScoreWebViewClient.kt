/*
 * Hosts the score page in a WebView, cancels all navigation and serves requests through
 * scoreResource. When the index page finishes loading, it injects the score and calls renderScore
 * with the zoom and part names. It shares state with its owner: failed is set and web is cleared
 * when the renderer dies, and ready is cleared at each page start.
 */
package app.repertoire.android

import android.content.Context
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray

private class ScoreWebViewClient(
    private val failed: MutableState<Boolean>,
    private val web: MutableState<WebView?>,
    private val context: Context,
    private val model: RepertoireModel,
    private val document: ScoreDocument,
    private val parts: List<String>,
    private val zoom: MutableIntState,
    private val ready: MutableState<Boolean>
) : WebViewClient() {
    /**
     * Returning true marks the crash as handled; the dead WebView must not be used again, so its
     * reference is dropped.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        failed.value = true
        web.value = null
        return true
    }

    /**
     * Every navigation request is cancelled, so the page never leaves its loaded content.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? = scoreResource(context, model.scoreLibrary, request.url)

    override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
        ready.value = false
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Only the score page triggers injection; any other finished load is ignored.
        if (url != SCORE_PAGE) return
        val xml = android.util.Base64.encodeToString(document.xml, android.util.Base64.NO_WRAP)
        // The encoded score is passed to the page in chunks and joined there.
        view.evaluateJavascript("window.scoreData = []", null)
        // Base64 text has no quotes, so each chunk fits in a single-quoted literal. For example,
        // 200,000 characters become pushes of 96,000, 96,000 and 8,000.
        xml.chunked(96_000).forEach {
            view.evaluateJavascript("window.scoreData.push('$it')", null)
        }
        // A rejected render sends a failed message; the chunk buffer is deleted right after
        // rendering starts.
        view.evaluateJavascript(
            "renderScore(window.scoreData.join(''), ${zoom.intValue}, ${JSONArray(parts)}).catch(() => send({type:'failed'})); delete window.scoreData",
            null
        )
    }
}
