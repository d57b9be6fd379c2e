/*
 * Ignores its argument and returns null for every item.
 */
package app.repertoire.android

internal object PublicProfileNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
