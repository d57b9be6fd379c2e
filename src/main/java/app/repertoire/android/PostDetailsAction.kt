/*
 * Click callback that opens the details page for the post's piece.
 */
package app.repertoire.android

internal class PostDetailsAction(private val open: (Page) -> Unit, private val post: Post) : () -> Unit {
    override fun invoke() { open(Page.Details(post.piece)) }
}
