package app.repertoire.android

private class CommentKeyLookup(private val key: (Any?) -> Any, private val items: List<*>) : (Any?) -> Any {
    /**
     * The index arrives boxed; a non-Number argument throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any = invoke((p1 as Number).toInt())
    operator fun invoke(i: Int): Any = key(items[i])
}
