/*
 * Turns a per-piece content-type function into a lookup by list index.
 */
package app.repertoire.android

internal class PublicProfileContentTypes(
    private val contentType: (Piece) -> Any?,
    private val items: List<Piece>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
