package app.repertoire.android

private object NullItemKey {
    /**
     * Returns null for every item, including null, and ignores the argument.
     */
    operator fun invoke(item: Any?): Nothing? = null
}
