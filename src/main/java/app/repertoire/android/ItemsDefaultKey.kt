/*
 * A function object that returns null for any item passed in.
 */
package app.repertoire.android

private object ItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
