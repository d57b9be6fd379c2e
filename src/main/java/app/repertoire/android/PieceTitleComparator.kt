/*
 * Orders pieces by title with compareValues, which places a null title before any other.
 */
package app.repertoire.android

private class PieceTitleComparator : Comparator<Piece> {
    override fun compare(a: Piece, b: Piece): Int = compareValues(a.title, b.title)
}
