/*
 * Maps an index to the key of the list item at that position.
 */
package app.repertoire.android

private class ItemKeyAt<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
