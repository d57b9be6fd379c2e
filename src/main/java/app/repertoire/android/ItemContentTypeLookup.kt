/*
 * Maps a list index to the content type of the piece at that index.
 */
package app.repertoire.android

private class ItemContentTypeLookup(
    private val contentType: (Piece) -> Any?,
    private val items: List<Piece>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
