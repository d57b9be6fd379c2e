/*
 * Toggles the user's like on a post through the API. It then replaces the matching feed entry's
 * count and liked flag with the server's reply.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState

internal suspend fun likePost(model: RepertoireModel, post: Post, feed: MutableState<List<Post>?>) {
    // DELETE removes an existing like and PUT adds one, and created_at is sent in the body
    // alongside the id.
    val response = model.api.obj("activities/${post.id}/like", if (post.liked) "DELETE" else "PUT", json("created_at" to post.created))
    feed.value = feed.value?.map {
        // Entries match on both id and created time, and a null feed stays null.
        if (it.id == post.id && it.created == post.created) it.copy(likes = response.getInt("like_count"), liked = response.getBoolean("is_liked")) else it
    }
}
