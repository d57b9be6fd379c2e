/*
 * Key function that returns null for any item.
 */
package app.repertoire.android

private object PieceNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
