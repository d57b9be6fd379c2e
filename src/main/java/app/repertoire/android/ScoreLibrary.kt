package app.repertoire.android

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.xmlpull.v1.XmlPullParser

class ScoreLibrary(private val context: Context) {
    fun hasImport(account: String, piece: Long): Boolean =
        pieceFile(account, piece).exists()

    private fun pieceFile(account: String, piece: Long) =
        File(context.filesDir, "scores/$account/$piece.musicxml")

    suspend fun read(api: RepertoireApi, account: String, piece: Long): ScoreDocument? {
        val file = pieceFile(account, piece)
        val bytes = withContext(Dispatchers.IO) {
            if (file.exists()) file.inputStream().use { bounded(it, LIMIT) } else null
        } ?: cataloguePackage(api, piece) ?: return null
        return withContext(Dispatchers.Default) { parse(unpackArchive(bytes)) }
    }

    /**
     * Reads the selected file, parses it before committing the copy and
     * atomically replaces any previous import. The raw source file URI is
     * never retained.
     */
    suspend fun import(account: String, piece: Long, uri: Uri) = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.openInputStream(uri)
            ?.use { bounded(it, LIMIT) }
            ?: error("Couldn’t read the selected score.")
        // Parsing before writing means an unreadable file never replaces an earlier import. The
        // parsed result is discarded.
        parse(unpackArchive(bytes))
        write(pieceFile(account, piece), bytes)
    }

    suspend fun removeImport(account: String, piece: Long) = withContext(Dispatchers.IO) {
        AtomicFile(pieceFile(account, piece)).delete()
    }

    /**
     * Downloads one of the Salamander piano samples over HTTPS into the cache
     * on first use and opens the cached copy.
     */
    fun pianoSample(name: String): InputStream {
        require(name.matches(Regex("(?:C|Ds|Fs|A)[0-8]\\.mp3")))
        val file = File(context.cacheDir, "piano-samples/$name")
        // Checked again under the shared client lock so concurrent callers download a sample once.
        // Every sample download is serialised.
        if (!file.exists()) synchronized(client) {
            if (!file.exists()) {
                val sample = downloaded("https://tonejs.github.io/audio/salamander/$name", 2 * 1024 * 1024)
                write(file, sample)
            }
        }
        return file.inputStream()
    }

    /** A catalogue edition is checked by size and digest and cached under its digest. */
    private suspend fun cataloguePackage(api: RepertoireApi, piece: Long): ByteArray? {
        val score = try {
            api.obj("pieces/$piece/score").optJSONObject("score")
        } catch (error: ApiError) {
            // A 404 means there is no catalogue edition. Any other API error propagates.
            if (error.status == 404) return null else throw error
        } ?: return null
        val sha = score.getString("sha256")
        val bytes = score.getInt("byte_count")
        check(sha.matches(Regex("[a-f0-9]{64}")) && bytes in 1..LIMIT) { "Invalid score catalogue metadata." }
        return withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "catalogue-scores/$sha")
            // A failed cache read counts as a miss, and a cached copy is reused only while its
            // size and digest still match.
            runCatching { file.inputStream().use { bounded(it, LIMIT) } }.getOrNull()
                ?.takeIf { matches(bytes, sha, it) }?.let { return@withContext it }
            val source = score.getString("source_url")
            val downloaded = downloaded(source, LIMIT)
            check(matches(bytes, sha, downloaded)) { "The downloaded score didn’t match the catalogue edition." }
            // A failed cache write is ignored because the verified bytes are still returned.
            runCatching { write(file, downloaded) }
            downloaded
        }
    }

    private fun matches(length: Int, sha: String, bytes: ByteArray) =
        bytes.size == length && MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) } == sha

    private fun unpackArchive(bytes: ByteArray): ByteArray {
        // ZIP archives start with the bytes "PK"; anything else, or fewer than 4 bytes, is treated
        // as plain MusicXML and returned unchanged.
        if (bytes.size < 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) return bytes
        // ZipInputStream is forward-only, so one pass reads META-INF/container.xml for the
        // rootfile path and a second pass extracts that entry.
        val rootPath = unpackArchiveEntry(bytes) { name, input ->
            if (name == "META-INF/container.xml") bounded(input, 64 * 1024) else null
        }?.let { container ->
            val parser = parser(container)
            generateSequence { parser.next().takeUnless { it == XmlPullParser.END_DOCUMENT } }
                .firstOrNull { event -> event == XmlPullParser.START_TAG && parser.name == "rootfile" }
                ?.let { parser.getAttributeValue(null, "full-path") }
        }
        return unpackArchiveEntry(bytes) { name, input ->
            val include = name == rootPath || rootPath == null && !name.startsWith("META-INF/") && (name.endsWith(".musicxml", true) || name.endsWith(".xml", true))
            if (include) bounded(input, LIMIT) else null
        } ?: error("No MusicXML file was found in the score archive.")
    }

    private fun <T> unpackArchiveEntry(bytes: ByteArray, extract: (String, java.util.zip.ZipInputStream) -> T?): T? {
        var expanded = 0L
        java.util.zip.ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            repeat(512) {
                val entry = zip.nextEntry ?: return null
                // The first non-null extraction ends the scan. Skipped entries are drained so
                // their decompressed bytes count toward the 16 MiB total.
                extract(entry.name, zip)?.let { return it }
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val count = zip.read(buffer)
                    if (count < 0) break
                    expanded += count
                    check(expanded <= 16L * 1024 * 1024) { "The compressed score is too large." }
                }
                zip.closeEntry()
            }
        }
        error("The score archive has too many files.")
    }

    /** Untrusted XML deliberately has no DOCTYPE or entity support. */
    private fun parser(xml: ByteArray): XmlPullParser {
        // Entity declarations are rejected by a plain text scan, on top of turning off DOCTYPE
        // processing.
        check(!xml.decodeToString().contains("<!ENTITY", ignoreCase = true)) { "Unsupported MusicXML document." }
        return Xml.newPullParser().also { parser ->
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
            parser.setInput(xml.inputStream(), null)
        }
    }

    private fun parse(xml: ByteArray): ScoreDocument {
        val text = xml.decodeToString()
        check(text.contains(Regex("<score-(partwise|timewise)[\\s>]"))) {
            "Choose a MusicXML or compressed MusicXML file."
        }
        val parser = parser(xml)
        val partNames = linkedMapOf<String, String>()
        val partBars = linkedMapOf<String, MutableList<ScoreBar>>()
        var partId = ""; var measure = ""; var notes = mutableListOf<String>()
        var timewise = false
        var divisions = "1"
        var inNote = false
        var note = mutableMapOf<String, String>()
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "score-part" -> partId = parser.getAttributeValue(null, "id").orEmpty()
                    "part-name" -> partNames[partId] = parser.nextText().trim().ifBlank { partId }
                    "score-timewise" -> timewise = true
                    "part" -> { partId = parser.getAttributeValue(null, "id").orEmpty(); if (timewise) notes = mutableListOf() }
                    "measure" -> { measure = parser.getAttributeValue(null, "number").orEmpty(); notes = mutableListOf() }
                    "divisions" -> divisions = parser.nextText()
                    "note" -> { inNote = true; note = mutableMapOf() }
                    "rest", "chord", "grace", "dot" -> if (inNote) note[parser.name] = parser.name
                    "step", "alter", "octave", "duration", "type", "fret", "string", "fingering" -> if (inNote) note[parser.name] = parser.nextText()
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "note" -> {
                        // A rest is stored as "rest", so that becomes the pitch text.
                        val pitch = note["rest"] ?: run {
                            val accidental = when (note["alter"]) { "1" -> "#"; "-1" -> "b"; "2" -> "##"; "-2" -> "bb"; else -> "" }
                            "${note["step"].orEmpty()}$accidental${note["octave"].orEmpty()}"
                        }
                        // A type such as "quarter" wins. Otherwise duration over the latest
                        // divisions is used, so duration 2 with divisions 4 gives "2/4".
                        val duration = note["type"] ?: note["duration"]?.let { "$it/$divisions" }.orEmpty()
                        // A bar keeps at most 512 notes and later ones are dropped.
                        if (notes.size < 512) notes += buildString {
                            // '+' joins a chord note to the previous note. A dotted C#4 quarter
                            // fingered 2 in a chord becomes "+C#4:quarter(dot,finger=2)".
                            if (note.containsKey("chord")) append('+')
                            append(pitch); append(':'); append(duration)
                            val details = listOfNotNull(note["dot"], note["grace"], note["fingering"]?.let { "finger=$it" },
                                note["string"]?.let { "string=$it" }, note["fret"]?.let { "fret=$it" })
                            if (details.isNotEmpty()) append(details.joinToString(",", "(", ")"))
                        }
                        inNote = false
                    }
                    "measure" -> if (!timewise) partBars.getOrPut(partId) { mutableListOf() }
                        .add(ScoreBar(measure.ifBlank { "${partBars[partId]?.size?.plus(1) ?: 1}" }, notes))
                    "part" -> if (timewise) partBars.getOrPut(partId) { mutableListOf() }
                        .add(ScoreBar(measure.ifBlank { "${partBars[partId]?.size?.plus(1) ?: 1}" }, notes))
                }
            }
        }
        check(partBars.isNotEmpty()) { "This MusicXML file has no notation." }
        // Parts follow the order in which they first got a bar, and a missing name falls back to
        // the id.
        return ScoreDocument(xml, partBars.keys.map { ScorePart(it, partNames[it] ?: it) }, partBars)
    }

    private fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // A failed write is discarded by failWrite, so the previous file stays intact.
        val atomic = AtomicFile(file); val out = atomic.startWrite()
        try { out.write(bytes); atomic.finishWrite(out) } catch (e: Exception) { atomic.failWrite(out); throw e }
    }

    companion object {
        const val LIMIT = 8 * 1024 * 1024
        private val client = okhttp3.OkHttpClient.Builder()
            .followRedirects(true).followSslRedirects(false)
            .connectTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(30, java.util.concurrent.TimeUnit.SECONDS).build()

        /** Small secure-download primitive shared by scores and piano samples. */
        fun downloaded(url: String, maxBytes: Int): ByteArray {
            // Only https URLs are accepted, including the catalogue's source_url.
            check(url.toHttpUrlOrNull()?.isHttps == true) { "The score requires a secure download." }
            client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                // An unknown length (-1) passes, so the declared length only rejects oversized
                // bodies early.
                check(response.isSuccessful && body != null && body.contentLength() <= maxBytes) {
                    "The score download could not be opened."
                }
                return bounded(body.byteStream(), maxBytes)
            }
        }
    }
}
