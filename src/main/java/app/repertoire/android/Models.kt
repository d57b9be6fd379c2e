/*
 * Reads JSON fields leniently, orders pieces for each status, and ranks pieces in two cancellable
 * ways: a word search and taste-based recommendations. Both fold text (lowercase, accents removed)
 * and split it into letter and digit words, so queries, composers and instrumentations are
 * compared as the same tokens. Search scores each query word against a piece's searchWords and
 * keeps a piece only when every word matches. Recommendations add up weights from saved pieces by
 * composer and instrument, then score unsaved catalogue pieces, checking for cancellation once per
 * piece.
 */
package app.repertoire.android

import java.text.Normalizer
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * optDouble gives NaN for a missing or unparseable value, so the finite check turns that into
 * null.
 */
internal fun JSONObject.number(key: String) = optDouble(key).takeIf { it.isFinite() }
/**
 * Gives null for a missing key, a JSON null or a blank value.
 */
internal fun JSONObject.string(key: String) = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
internal fun JSONObject.positiveInt(key: String) = optInt(key).takeIf { it > 0 }
internal fun JSONArray.strings() = List(length()) { getString(it) }
internal fun <T> JSONArray.objects(convert: (JSONObject) -> T) = List(length()) { convert(getJSONObject(it)) }

/**
 * Played pieces come first by rating ordinal, with unrated ones last, then by order, then newest
 * first; other statuses are newest first.
 */
internal fun List<Piece>.forStatus(status: Status) =
    filter { it.status == status }.let { pieces ->
        if (status == Status.Played) pieces.sortedWith(compareBy<Piece> { it.rating?.ordinal ?: Int.MAX_VALUE }
            .thenBy { it.order }.thenByDescending(Piece::updated))
        else pieces.sortedByDescending(Piece::updated)
    }

private val marks = Regex("\\p{M}+")
/**
 * Splits letters from digits, so "Op.10No3" becomes the words op, 10, no, 3.
 */
private val boundaries = Regex("(?<=\\p{L})(?=\\p{N})|(?<=\\p{N})(?=\\p{L})")
private val separators = Regex("[^\\p{L}\\p{N}]+")
private fun folded(value: String): String =
    Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(marks, "").trim()

internal fun words(value: String) = boundaries.replace(folded(value), " ")
    .split(separators).filter { it.isNotEmpty() }

private val genericInstruments = setOf("and", "or", "solo", "orchestra", "chamber",
    "music", "quartet", "quintet", "trio", "duet", "ensemble")

internal suspend fun search(pieces: List<Piece>, query: String): List<Piece> {
    val words = words(query)
    if (words.isEmpty()) return emptyList()
    val context = coroutineContext
    return pieces.mapNotNull { piece ->
        context.ensureActive()
        var total = 0
        for (word in words) {
            // Numeric words match only exactly, so "1" never matches "12".
            val numeric = word.all(Char::isDigit)
            // Lower is better; 4 means the word does not match this piece.
            val score = piece.searchWords.minOfOrNull { searchWord ->
                when {
                    searchWord == word -> 0
                    numeric -> 4
                    searchWord.startsWith(word) -> 1
                    word.length >= 3 && searchWord.contains(word) -> 2
                    word.length in 4..40 && oneEditApart(word, searchWord) -> 3
                    else -> 4
                }
            }
            // A piece with no searchWords gives null, and any unmatched query word drops the
            // piece.
            if (score == null || score == 4) return@mapNotNull null
            total += score
        }
        piece to total
    }.sortedBy(Pair<Piece, Int>::second).map(Pair<Piece, Int>::first)
}

// True when the strings differ by one substitution, insertion or deletion, or one adjacent transposition.
private fun oneEditApart(first: String, second: String): Boolean {
    if (abs(first.length - second.length) > 1) return false
    if (first.length == second.length) {
        val diff = first.indices.filter { first[it] != second[it] }
        // Two adjacent swapped letters count as one edit: for "bach" and "bahc" the differences
        // are at 2 and 3 and are crossed.
        return diff.size <= 1 || (diff.size == 2 && diff[1] == diff[0] + 1 &&
            first[diff[0]] == second[diff[1]] && first[diff[1]] == second[diff[0]])
    }
    val (short, long) = if (first.length < second.length) first to second else second to first
    // No mismatch inside the shorter string means the longer one only adds a last character.
    val index = short.indices.firstOrNull { short[it] != long[it] } ?: return true
    // Skips the extra character in the longer string: for "chpin" and "chopin" the index is 2, and
    // "pin" matches "pin".
    return short.regionMatches(index, long, index + 1, short.length - index)
}

private fun instruments(value: String) =
    words(value).toSet() - genericInstruments

internal suspend fun recommendations(catalogue: List<Piece>, saved: List<Piece>, instrument: String): List<Piece> {
    val known = saved.map(Piece::id).toHashSet()
    val preferred = instruments(instrument)
    val composers = mutableMapOf<String, Int>()
    val instrumentWeights = mutableMapOf<String, Int>()
    saved.forEach { piece ->
        val weight = when (piece.status) {
            Status.Learning -> 3; Status.Want -> 2
            Status.Played -> when (piece.rating) { Rating.Loved -> 4; Rating.Disliked -> -2; else -> 1 }
            // Pieces with no status add no weight.
            null -> return@forEach
        }
        val key = folded(piece.composer)
        composers[key] = (composers[key] ?: 0) + weight
        instruments(piece.instrumentation).forEach { word ->
            instrumentWeights[word] = (instrumentWeights[word] ?: 0) + weight.coerceAtLeast(0)
        }
    }
    val context = coroutineContext
    val score = HashMap<String, Int>()
    val instrumentScore = HashMap<String, Int>()
    return catalogue.asSequence().filter { it.id !in known }.map { piece ->
        context.ensureActive()
        // Cached by raw composer text, and the total is capped only from above: a total of 8 gives
        // 6 × 3 = 18, while negative totals stay negative.
        val composerValue = score.getOrPut(piece.composer) {
            (composers[folded(piece.composer)] ?: 0).coerceAtMost(6) * 3
        }
        val instrumentValue = instrumentScore.getOrPut(piece.instrumentation) {
            // 8 points for any overlap with the user's own instrument words, plus the best saved
            // weight capped at 4.
            val words = instruments(piece.instrumentation)
            (if (words.any(preferred::contains)) 8 else 0) +
                (words.maxOfOrNull { instrumentWeights[it] ?: 0 } ?: 0).coerceAtMost(4)
        }
        piece to composerValue + instrumentValue
    }.sortedWith(compareByDescending<Pair<Piece, Int>> { it.second }
        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.first.title }
        .thenBy { it.first.id }).map(Pair<Piece, Int>::first).toList()
}
