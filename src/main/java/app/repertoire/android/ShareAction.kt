/*
 * Callable that shares a post as plain text through shareText, then has the model send a POST that
 * records the share.
 */
package app.repertoire.android

import android.content.Context

internal class ShareAction(
    private val context: Context,
    private val post: Post,
    private val model: RepertoireModel,
) : () -> Unit {
    override fun invoke() {
        share()
    }

    private fun share() {
        // The text pairs author name and piece title, and links to the author's profile rather
        // than to the post itself.
        shareText(
            context,
            post.user.name + " · " + post.piece.title + "\nrepertoire://profile/" + post.user.id,
        )
        // Record the share on the server.
        model.perform {
            model.api.obj("activities/" + post.id + "/share", "POST", json())
        }
    }
}
