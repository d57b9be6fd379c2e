/*
 * A click handler that opens the details page for one bound piece.
 */
package app.repertoire.android

internal class PublicProfileDetailsOpen(
    private val open: (Page) -> Unit,
    private val piece: Piece,
) : () -> Unit {
    override fun invoke() {
        open(Page.Details(piece))
    }
}
