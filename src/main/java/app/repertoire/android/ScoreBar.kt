package app.repertoire.android

/** One bar of the score, with its notes. */
data class ScoreBar(val number: String, val notes: List<String>)
