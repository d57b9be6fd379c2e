/*
 * Click callback that opens the profile page of the post's author.
 */
package app.repertoire.android

internal class PostAuthorAction(private val open: (Page) -> Unit, private val post: Post) : () -> Unit {
    override fun invoke() { open(Page.Profile(post.user.id)) }
}
