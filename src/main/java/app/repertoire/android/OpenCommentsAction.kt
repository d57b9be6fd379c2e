/*
 * Callable that, when invoked, hands a comments page for its fixed post to the supplied open
 * function.
 */
package app.repertoire.android

internal class OpenCommentsAction(
    private val open: (Page) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        openComments()
    }

    private fun openComments() {
        open(Page.Comments(post))
    }
}
