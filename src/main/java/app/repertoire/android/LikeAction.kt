/*
 * Wraps a like toggle for one post as a click callback, which runs likePost through model.perform.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState

internal class LikeAction(private val model: RepertoireModel, private val post: Post, private val feed: MutableState<List<Post>?>) : () -> Unit {
    override fun invoke() { model.perform { likePost(model, post, feed) } }
}
