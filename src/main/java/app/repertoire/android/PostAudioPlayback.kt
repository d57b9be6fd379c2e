package app.repertoire.android

import android.content.Context
import android.util.Base64

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun playPostAudio(audio: PracticeAudio, fileState: MutableState<File?>, model: RepertoireModel, post: Post, context: Context, activeState: MutableState<Boolean>) {
    // Fetch the post's audio once and keep it as a temp file for later plays
    val file = fileState.value ?: run {
        val decoded = model.recordingFile(post, context)
        // Cached in fileState so later plays reuse the file without another request.
        fileState.value = decoded
        decoded
    }
    audio.play(file) { activeState.value = false }
    // Set after play is called; the callback passed to play resets it to false.
    activeState.value = true
}

// The post's recording, fetched from the server into a temp file that the caller deletes.
suspend fun RepertoireModel.recordingFile(post: Post, context: Context): File {
    val stored = api.obj("activities/" + post.id + "/media")
    // Base64 decoding and the file write run on the IO dispatcher, off the caller's context.
    return withContext(Dispatchers.IO) {
        val bytes = Base64.decode(stored.getString("media"), Base64.DEFAULT)
        File.createTempFile("practice-post-", ".audio", context.cacheDir).also { it.writeBytes(bytes) }
    }
}
