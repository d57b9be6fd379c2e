/*
 * Returns null as the key for any item it is given.
 */
package app.repertoire.android

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
