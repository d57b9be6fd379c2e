/*
 * Keeps a score's raw XML, its parts and each part's bars, and turns the chosen parts into plain
 * text of bounded length.
 */
package app.repertoire.android

data class ScoreDocument(
    val xml:   ByteArray,
    val parts: List<ScorePart>,
    val bars:  Map<String, List<ScoreBar>>
) {
    val barCount: Int get() = bars.values.maxOfOrNull { it.size } ?: 0

    fun transcription(names: List<String>, limit: Int): String? {
        // Names that match no part select nothing, so every part is used instead.
        val selected = parts.filter { it.name in names }.ifEmpty { parts }
        val out = StringBuilder()
        for (part in selected) {
            out.append(part.name).append('\n')
            for (bar in bars[part.id].orEmpty()) {
                if (out.length >= limit) break
                out.append("Bar ${bar.number}: ${bar.notes.joinToString(" ")}").append('\n')
            }
        }
        // The length check runs before each bar is appended, so the text can overrun the limit and
        // is cut here. Blank output becomes null.
        return out.toString().take(limit).takeIf { it.isNotBlank() }
    }
}

/** One part of a score: its MusicXML id and its shown name. */
data class ScorePart(val id: String, val name: String)
