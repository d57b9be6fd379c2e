/*
 * Maps a list index to the key of the musician at that position.
 */
package app.repertoire.android

internal class PeopleResultsKeys(
    private val key: (Musician) -> Any,
    private val items: List<Musician>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
