/*
 * Adapts a per-item content-type function into one that takes a numeric list index.
 */
package app.repertoire.android

private class PieceTypeLookup(private val contentType: (Any?) -> Any, private val items: List<*>) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any = contentType(items[i])
}
