/*
 * Adapts a per-item key function into one that takes a list index.
 */
package app.repertoire.android

private class PieceKeyLookup(private val key: (Any?) -> Any, private val items: List<*>) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any = key(items[i])
}
