/*
 * Keeps practice takes as .m4a files in app-private storage, one folder per account and piece.
 * list shows the non-empty takes newest first, and create gives a fresh random path. encoded finds
 * a take by name through list, then returns it as Base64 text on the IO dispatcher.
 */
package app.repertoire.android

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stores practice recordings per account and piece. */
class PracticeAttempts(private val context: Context) {
    private fun directory(account: String, piece: Long) =
        context.filesDir.resolve("attempts/$account/$piece")

    fun list(account: String, piece: Long) =
        directory(account, piece).listFiles()
            ?.filter { it.extension == "m4a" && it.length() > 0 }
            ?.sortedByDescending(File::lastModified) ?: emptyList()

    fun create(account: String, piece: Long) =
        directory(account, piece).apply { mkdirs() }
            .resolve("${UUID.randomUUID()}.m4a")

    suspend fun encoded(account: String, piece: Long, name: String) =
        withContext(Dispatchers.IO) {
            val file = list(account, piece).firstOrNull { it.name == name }
                ?: error("The selected recording is unavailable.")
            // 8_388_608 is 8 × 1024 × 1024 bytes, so a file of exactly that size still passes.
            check(file.length() in 1..8_388_608L) {
                "Choose a recording smaller than 8 MB."
            }
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        }
}
