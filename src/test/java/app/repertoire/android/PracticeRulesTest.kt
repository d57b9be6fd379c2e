/*
 * Checks the rules beneath practice without the UI: Practice timing and its JSON encoding,
 * ScoreLibrary's import of plain and zipped MusicXML with its error messages, transcriptions,
 * instrument choices, targetFor and the assets of the bundled score page. Scores are written as
 * inline MusicXML strings, and archives are built in memory with ZipOutputStream. Each import
 * writes one cache file, imports it as piece 7 of one account and reads it back.
 */
package app.repertoire.android

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val library = ScoreLibrary(context)
    private val api = RepertoireApi("https://localhost:1")

    private fun piece(instrumentation: String) = Piece(JSONObject().put("id", 1).put("title", "T").put("composer", "C").put("instrumentation", instrumentation))

    /**
     * Wraps the given body in a score-partwise document whose part-list defaults to a single
     * Violin part, P1.
     */
    private fun score(body: String, parts: String = """<score-part id="P1"><part-name>Violin</part-name></score-part>""") =
        """<?xml version="1.0"?><score-partwise version="3.1"><part-list>$parts</part-list>$body</score-partwise>""".encodeToByteArray()

    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
    }.toByteArray()

    /** Imports the bytes as piece 7 and reads them back, as the practice screen does. */
    private fun imported(bytes: ByteArray): ScoreDocument = runBlocking {
        // Every import reuses the same cache file and overwrites the previous pick.
        val file = File(context.cacheDir, "picked").apply { writeBytes(bytes) }
        library.import("account", 7, Uri.fromFile(file))
        library.read(api, "account", 7)!!
    }

    /**
     * Gives the message of the exception an import throws, or null when the import succeeds.
     */
    private fun failure(bytes: ByteArray) = runCatching { imported(bytes) }.exceptionOrNull()?.message

    @Test
    fun practiceTimeFreezesAndSurvivesEncoding() {
        val running = Practice("s", 3, "Title", "Composer", accumulated = 30, started = 10_000, instrument = "Cello", endBar = 9)
        // 30 accumulated plus (100 000 - 10 000) / 1000 = 90 gives 120.
        assertEquals(120, running.elapsed(now = 100_000))
        // A start later than now (after a reboot) adds nothing.
        assertEquals(30, running.elapsed(now = 5_000))
        // Freezing clears started, and freezing a second time changes nothing.
        val frozen = running.freeze()
        assertNull(frozen.started)
        assertEquals(frozen, frozen.freeze())
        // Encoding, then decoding from the JSON text, gives back an equal Practice.
        assertEquals(running, Practice.decode(JSONObject(running.encode().toString())))
        // An older record with zero startedWall and partnerId decodes both as null, with publish
        // true.
        val legacy = Practice.decode(JSONObject().put("id", "s").put("pieceId", 3).put("started", JSONObject.NULL).put("startedWall", 0).put("partnerId", 0))
        assertNull(legacy.startedWall); assertNull(legacy.partnerId); assertTrue(legacy.publish)
        // Decoding fails when the id is missing.
        assertTrue(runCatching { Practice.decode(JSONObject().put("pieceId", 3)) }.isFailure)
    }

    @Test
    fun scoresAreParsedIntoPartsAndBars() {
        // A chord note of C with alter 1, a dot and fingering 2, read below as
        // +C#4:quarter(dot,finger=2).
        val note = "<note><chord/><pitch><step>C</step><alter>1</alter><octave>4</octave></pitch><duration>3</duration><type>quarter</type><dot/>" +
            "<notations><technical><fingering>2</fingering></technical></notations></note>"
        val document = imported(score("""<part id="P1"><measure number="1"><attributes><divisions>4</divisions></attributes>$note
            <note><rest/><duration>2</duration></note></measure><measure number="2"/></part>
            <part id="P2"><measure number="1"/></part>""",
            """<score-part id="P1"><part-name>Violin</part-name></score-part><score-part id="P2"><part-name> </part-name></score-part>"""))
        // A blank part name falls back to the part id, P2.
        assertEquals(listOf(ScorePart("P1", "Violin"), ScorePart("P2", "P2")), document.parts)
        // The rest has no type, so it is written as its duration over the divisions: 2 of 4 gives
        // rest:2/4.
        assertEquals(listOf("+C#4:quarter(dot,finger=2)", "rest:2/4"), document.bars.getValue("P1")[0].notes)
        // barCount is 2, matching P1's two measures, while P2 has one.
        assertEquals(2, document.barCount)
        // Non-MusicXML bytes and a score with no parts each fail with their own message.
        assertEquals("Choose a MusicXML or compressed MusicXML file.", failure("<html/>".encodeToByteArray()))
        assertEquals("This MusicXML file has no notation.", failure(score("")))
    }

    @Test
    fun archivesAreReadThroughTheirContainerAndBounded() {
        val root = score("""<part id="P1"><measure number="1"/><measure number="2"/></part>""")
        val decoy = score("""<part id="P1"><measure number="1"/></part>""")
        val container = """<container><rootfiles><rootfile full-path="score/piece.musicxml"/></rootfiles></container>""".encodeToByteArray()
        // The container's rootfile path selects score/piece.musicxml, with two bars, over
        // decoy.xml, with one.
        assertEquals(2, imported(zip("decoy.xml" to decoy, "META-INF/container.xml" to container, "score/piece.musicxml" to root)).barCount)
        // Without a container, the first MusicXML entry outside META-INF is read.
        assertEquals(1, imported(zip("META-INF/other.xml" to root, "decoy.xml" to decoy)).barCount)
        // 513 entries are too many for an archive and fail the import.
        assertEquals("The score archive has too many files.", failure(zip(*Array(513) { "f$it.txt" to ByteArray(1) })))
        // Entities are refused, and a refused file leaves the earlier import in place.
        val entity = "<?xml version=\"1.0\"?><!DOCTYPE x [<!ENTITY big \"b\">]><score-partwise><part id=\"P1\"><measure number=\"1\"/></part></score-partwise>"
        assertEquals("Unsupported MusicXML document.", failure(entity.encodeToByteArray()))
        // Piece 7 still reads back the one-bar score imported just before.
        assertEquals(1, runBlocking { library.read(api, "account", 7) }!!.barCount)
    }

    @Test
    fun transcriptionsFollowTheChosenPartsWithinTheLimit() {
        val bars = (1..40).map { ScoreBar("$it", listOf("C4:quarter")) }
        val document = ScoreDocument(ByteArray(0), listOf(ScorePart("P1", "Violin"), ScorePart("P2", "Cello")),
            mapOf("P1" to bars, "P2" to bars.take(1)))
        // Only the Cello part is written: its name, then one line for each bar.
        assertEquals("Cello\nBar 1: C4:quarter\n", document.transcription(listOf("Cello"), 1000))
        // Names matching no part select every part.
        assertTrue(document.transcription(listOf("Flute"), 10_000)!!.contains("Cello\n"))
        // With a limit of 50, the transcription is cut to exactly 50 characters.
        assertEquals(50, document.transcription(listOf("Violin"), 50)!!.length)
        // A document with no parts gives null rather than text.
        assertNull(ScoreDocument(ByteArray(0), emptyList(), emptyMap()).transcription(emptyList(), 100))
    }

    @Test
    fun instrumentOptionsPreferTheScoreParts() {
        val document = ScoreDocument(ByteArray(0), listOf(ScorePart("P1", "Violin"), ScorePart("P2", "Violin"), ScorePart("P3", "Piano")), emptyMap())
        // Score parts take precedence over the piece's instrumentation, and repeats collapse: two
        // Violin parts give one Violin.
        assertEquals(listOf("Violin", "Piano"), instrumentOptions(piece("Cello"), document))
        // Without a document, the instrumentation splits on "/", ",", "and" and "&", and only the
        // first occurrence of each name is kept.
        assertEquals(listOf("Violin", "Cello", "Piano", "Horn"), instrumentOptions(piece("Violin / Cello, Piano and Horn & Violin"), null))
        // The 61-character name is dropped, which leaves only Clarinet.
        assertEquals(listOf("Clarinet"), instrumentOptions(piece("Clarinet, " + "x".repeat(61)), null))
    }

    @Test
    fun targetIsTheHighestApprovedBarUpToToday() {
        val today = LocalDate.now()
        fun session(day: LocalDate, end: Int) = JSONObject().put("date", day.toString()).put("end_bar", end)
        val violin = JSONObject().put("instrument", "Violin").put("sessions", JSONArray()
            .put(session(today.minusDays(1), 8)).put(session(today, 12)).put(session(today.plusDays(1), 20)))
        val cello = JSONObject().put("instrument", "Cello").put("sessions", JSONArray().put(session(today, 4)))
        val plan = JSONObject().put("generated_at", 5).put("parts", JSONArray().put(violin).put(cello))
        val data = JSONObject().put("plan", plan).put("approved_generation", 5)
        assertEquals(12, targetFor(data, "Violin"))
        assertEquals(4, targetFor(data, "Cello"))
        // Flute matches no part, so the first part's bar, 12, is used.
        assertEquals(12, targetFor(data, "Flute"))
        // A copy approved at generation 4 against generated_at 5 gives no target.
        assertNull(targetFor(JSONObject(data.toString()).put("approved_generation", 4), "Violin"))
        // A plan with sessions at its top level and no parts also gives today's end bar when no
        // instrument is named.
        val single = JSONObject().put("generated_at", 5).put("sessions", JSONArray().put(session(today, 6)))
        assertEquals(6, targetFor(JSONObject().put("plan", single).put("approved_generation", 5), null))
    }

    @Test
    fun theScorePageIsServedFromTheAppOnly() {
        fun served(url: String) = scoreResource(context, library, Uri.parse(url))
        // The page is served from the appassets host under its score path.
        val page = served("https://appassets.androidplatform.net/score/index.html")
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("reader.js"))
        val reader = served("https://appassets.androidplatform.net/score/reader.js").data.readBytes().decodeToString()
        // Every call ScoreView makes and the one it expects the page to offer.
        listOf("send", "loadScore", "playScore", "stopScore", "markRange", "mark", "markBar", "setTarget", "scrollToBar",
            "setAccompaniment", "setPartVolumes", "renderLayout", "revealIndex").forEach { assertTrue(it, reader.contains("function $it(")) }
        val renderer = served("https://appassets.androidplatform.net/score/opensheetmusicdisplay.min.js")
        assertEquals("application/javascript", renderer.mimeType)
        assertTrue(renderer.data.readBytes().size > 500_000)
        // Each of these three URLs answers 404: plain http, another host, and an mp3 under score.
        listOf("http://appassets.androidplatform.net/score/index.html", "https://example.com/score/index.html",
            "https://appassets.androidplatform.net/score/strings/flute-C4-p.mp3").forEach { assertEquals(it, 404, served(it).statusCode) }
    }
}
