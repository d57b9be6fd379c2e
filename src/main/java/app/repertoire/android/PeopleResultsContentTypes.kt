/*
 * Turns a per-musician content-type function into a lookup by list index.
 */
package app.repertoire.android

internal class PeopleResultsContentTypes(
    private val contentType: (Musician) -> Any?,
    private val items: List<Musician>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
