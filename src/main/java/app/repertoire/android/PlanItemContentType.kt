/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package app.repertoire.android

class PlanItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
