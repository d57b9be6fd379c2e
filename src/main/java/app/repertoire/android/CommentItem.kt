/*
 * Renders one comment, taken by index from an untyped list and cast to JSONObject, as a list row
 * whose headline, supporting and trailing slots are delegated to other composables.
 */
package app.repertoire.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable private fun LazyItemScope.CommentItem(items: List<*>, index: Int, reply: MutableState<JSONObject?>, model: RepertoireModel, path: String, reload: () -> Unit) {
    val comment = items[index] as JSONObject
    // A missing "is_liked" reads as false.
    val liked = comment.optBoolean("is_liked")
    ListItem(
        headlineContent = { CommentHeadline(comment) },
        supportingContent = { CommentSupporting(comment, reply) },
        trailingContent = { CommentActions(model, path, comment, liked, reload) },
    )
}
