/*
 * Posts the trimmed text and an optional reply id to path, then clears both states, refreshes
 * practice plans and reloads.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

internal suspend fun submitComment(model: RepertoireModel, path: String, reload: () -> Unit, text: MutableState<String>, reply: MutableState<JSONObject?>) {
    model.api.obj(path, "POST", json("text" to text.value.trim(), "reply_to_id" to reply.value?.getLong("id")))
    // Reached only if the request returns, so a failure keeps the draft and the reply.
    text.value = ""
    reply.value = null
    model.refreshPracticePlans()
    reload()
}

suspend fun RepertoireModel.postComment(path: String, replyTo: JSONObject?, text: String) =
    submitComment(this, path, {}, mutableStateOf(text), mutableStateOf(replyTo))
