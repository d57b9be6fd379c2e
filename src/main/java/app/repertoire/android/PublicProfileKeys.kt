/*
 * Maps a list index to the key of the piece at that position.
 */
package app.repertoire.android

internal class PublicProfileKeys(
    private val key: (Piece) -> Any,
    private val items: List<Piece>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
