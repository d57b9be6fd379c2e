package app.repertoire.android

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.repertoire.android.stubs.ReplacementServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the library screens rest on: search, recommendations, the played order and the catalogue cache. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private fun piece(id: Long, title: String, composer: String = "", catalogue: String = "", instrumentation: String = "",
        status: Status? = null, rating: Rating? = null, order: Long = Long.MAX_VALUE, updated: Double = 0.0) =
        Piece(id, title, composer, catalogue, instrumentation, status, rating, order, updated, null)

    private val pieces = listOf(
        piece(1, "Nocturne in E-flat major", "Frédéric Chopin", "Op. 9 No. 2", "Piano"),
        piece(2, "Piano Sonata No. 14", "Ludwig van Beethoven", "Op. 27 No. 2", "Piano"),
        piece(3, "Prelude in E minor", "Frédéric Chopin", "Op. 28 No. 4", "Piano"),
        piece(4, "Élégie", "Gabriel Fauré", "Op. 24", "Cello and Piano"),
        piece(5, "Romances", "Robert Schumann", "Op. 94", "Oboe and Piano"),
        piece(6, "Romance", "Ludwig van Beethoven", "Op. 50", "Violin and Orchestra"),
    )
    private fun find(query: String) = runBlocking { search(pieces, query) }.map(Piece::id)

    @Test
    fun searchMatchesWordsExactlyByPrefixContainedOrOneEditApart() {
        assertEquals(listOf(1L, 3L), find("chopin"))
        assertEquals(listOf(1L), find("noct"))
        assertEquals(listOf(1L), find("turne"))
        assertEquals(listOf(1L, 3L), find("chpin"))
        assertEquals(listOf(1L), find("nocturen"))
        assertEquals(listOf(4L), find("ELEGIE faure"))
        // An exact word ranks above a prefix, whatever the input order.
        assertEquals(listOf(6L, 5L), find("romance"))
        // Numbers match only exactly, and letters and digits split: "op27" is "op 27".
        assertEquals(listOf(1L, 2L), find("op 2"))
        assertEquals(listOf(2L), find("op27"))
        // Every word must match; short words get no contained or one-edit match.
        assertEquals(emptyList<Long>(), find("chopin sonata"))
        assertEquals(emptyList<Long>(), find("ur"))
        assertEquals(emptyList<Long>(), find(" – "))
    }

    @Test
    fun recommendationsWeighComposersAndInstrumentsOfTheSavedPieces() {
        val saved = listOf(piece(10, "Ballade", "Frédéric Chopin", instrumentation = "Piano", status = Status.Learning),
            piece(11, "Liebestraum", "Franz Liszt", instrumentation = "Piano", status = Status.Played, rating = Rating.Disliked))
        val catalogue = saved + listOf(piece(20, "Polonaise", "Frederic Chopin", instrumentation = "Cello and Piano"),
            piece(21, "Consolation", "Franz Liszt", instrumentation = "Piano"), piece(22, "Zeta", "W. A. Mozart", instrumentation = "Flute"),
            piece(23, "Gnossienne", "Erik Satie", instrumentation = "Violin solo"), piece(24, "alpha", "W. A. Mozart", instrumentation = "Flute"))
        // Chopin learning (3 × 3) and the piano the saved pieces share (3) outweigh the musician's own violin (8);
        // a disliked composer sinks below pieces that score nothing.
        assertEquals(listOf(20L, 23L, 24L, 22L, 21L), runBlocking { recommendations(catalogue, saved, "Violin") }.map(Piece::id))
    }

    @Test
    fun playedPiecesSortByRatingThenPlaceOthersNewestFirst() {
        val list = listOf(piece(1, "a", status = Status.Played, rating = Rating.Fine, order = 1),
            piece(2, "b", status = Status.Played, rating = Rating.Loved, order = 2),
            piece(3, "c", status = Status.Played),
            piece(4, "d", status = Status.Played, rating = Rating.Loved, order = 1, updated = 5.0),
            piece(5, "e", status = Status.Played, rating = Rating.Loved, order = 1, updated = 9.0),
            piece(6, "f", status = Status.Learning, updated = 1.0), piece(7, "g", status = Status.Learning, updated = 3.0),
            piece(8, "h", status = Status.Want))
        assertEquals(listOf(5L, 4L, 2L, 1L, 3L), list.forStatus(Status.Played).map(Piece::id))
        assertEquals(listOf(7L, 6L), list.forStatus(Status.Learning).map(Piece::id))
    }

    @Test
    fun catalogueCacheIsRevalidatedByItsETag() = runBlocking {
        val server = ReplacementServer.start()
        try {
            val api = RepertoireApi(server.url, RepertoireApi(server.url).obj("auth/demo", "POST", json()).getString("token"))
            val directory = ApplicationProvider.getApplicationContext<Context>().cacheDir
            val file = File(directory, "catalogue-${digest(server.url)}.json")
            val fresh = api.catalogue(directory)
            val stored = JSONObject(file.readText())
            // A 304 gives the stored pieces, so an edit to them shows through.
            file.writeText(stored.put("pieces", JSONArray().put(stored.getJSONArray("pieces").getJSONObject(0).put("title", "Cached"))).toString())
            assertEquals(listOf("Cached"), api.catalogue(directory).map(Piece::title))
            // A cut-off cache sends no If-None-Match (a 304 would then fail): the full catalogue comes back and is stored again.
            file.writeText(stored.toString().take(40))
            assertEquals(fresh, api.catalogue(directory))
            assertEquals(stored.getString("etag"), JSONObject(file.readText()).getString("etag"))
            // A new piece changes the tag, so the stored list is replaced.
            api.obj("pieces", "POST", json("title" to "Sonatina", "composer" to "Anton Diabelli"))
            assertEquals(fresh.size + 1, api.catalogue(directory).size)
            assertNotEquals(stored.getString("etag"), JSONObject(file.readText()).getString("etag"))
        } finally { server.stop() }
    }
}
