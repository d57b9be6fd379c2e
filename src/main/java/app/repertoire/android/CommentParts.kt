/*
 * The parts of a comment row: the author, the text with a Reply link, and the like button.
 */
package app.repertoire.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
internal fun CommentHeadline(comment: JSONObject) { Text(comment.optString("name")) }

@Composable
internal fun CommentSupporting(comment: JSONObject, reply: MutableState<JSONObject?>) {
    Column {
        Text(comment.optString("body"))
        Text("Reply", Modifier.clickable { reply.value = comment }, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun CommentActions(model: RepertoireModel, path: String, comment: JSONObject, liked: Boolean, reload: () -> Unit) {
    IconButton({ model.perform { model.api.obj("$path/${comment.getLong("id")}/like", if (liked) "DELETE" else "PUT"); reload() } }, enabled = !model.busy) {
        Icon(if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, if (liked) "Unlike comment" else "Like comment")
    }
}
