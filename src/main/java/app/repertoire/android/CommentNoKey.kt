package app.repertoire.android

/**
 * Returns null for every argument; the input is ignored.
 */
private object CommentNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
