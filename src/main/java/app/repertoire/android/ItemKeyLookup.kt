/*
 * Maps a list index to the key of the piece at that index.
 */
package app.repertoire.android

internal class ItemKeyLookup(
    private val key: (Piece) -> Any,
    private val items: List<Piece>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
