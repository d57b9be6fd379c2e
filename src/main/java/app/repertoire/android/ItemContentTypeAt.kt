/*
 * Maps an index to the content type of the list item at that index, which must be within the list.
 */
package app.repertoire.android

internal class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
