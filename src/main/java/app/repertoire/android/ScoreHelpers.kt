/*
 * Reads a stream into memory under a byte cap, and lists instrument names, preferring the score's
 * distinct part names over splitting the piece's instrumentation text.
 */
package app.repertoire.android

internal fun bounded(stream: java.io.InputStream, max: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = stream.read(buffer)
        if (read < 0) return out.toByteArray()
        // Throws IllegalStateException as soon as the next chunk would push the total past max,
        // before that chunk is written.
        check(out.size() + read <= max) { "The score exceeds the supported file size." }
        out.write(buffer, 0, read)
    }
}

internal fun instrumentOptions(piece: Piece, document: ScoreDocument?): List<String> {
    val scoreParts = document?.parts?.map { it.name }
        ?.distinct()
        .orEmpty()
    if (scoreParts.isNotEmpty()) return scoreParts
    return piece.instrumentation
        .split(Regex("""\s*(?:,|/|&|\band\b)\s*""", RegexOption.IGNORE_CASE))
        .map(String::trim)
        .filter { it.isNotEmpty() && it.length <= 60 }
        .distinct()
}
