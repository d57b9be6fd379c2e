/*
 * Calls a JSON HTTP API rooted at a base URL through one OkHttp client shared by every instance,
 * running network work on the IO dispatcher. Each call is built by request, sent, and passed
 * through checked, which turns any non-2xx response into an ApiError. The response text is then
 * parsed as an object or a list. The catalogue is cached on disk with its ETag and revalidated on
 * each call. Avatar and banner images are downloaded only up to a byte limit.
 */
package app.repertoire.android

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * When token is non-null, every request carries a Bearer Authorization header; otherwise requests
 * go without one.
 */
class RepertoireApi(val base: String, private val token: String? = null) {
    private fun request(
        path: String,
        method: String = "GET",
        data: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
    ): Request.Builder {
        // addPathSegments splits on slashes, so "users/7/avatar" appends three encoded segments to
        // whatever path base already has.
        val url = base.toHttpUrl().newBuilder().apply {
            addPathSegments(path)
            query.forEach { addQueryParameter(it.key, it.value) }
        }.build()
        return Request.Builder()
            .url(url)
            .method(method, data?.toString()?.toRequestBody(jsonType))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
    }

    private fun Response.checked(): Response {
        if (!isSuccessful) {
            // An unreadable or non-JSON error body leaves reported null instead of throwing here.
            val reported = runCatching {
                JSONObject(body?.string().orEmpty()).optString("error")
            }.getOrNull()
            // The retry flag is set only for a gateway status without a server message. For
            // example, a 503 with an empty body gives "The server returned an error (503)." with
            // the flag true.
            val retryGateway = reported.isNullOrBlank() && code in setOf(502, 503, 504)
            throw ApiError(
                code,
                reported?.takeIf(String::isNotBlank) ?: "The server returned an error ($code).",
                retryGateway,
            )
        }
        return this
    }

    private suspend fun text(
        path: String,
        method: String,
        data: JSONObject?,
        query: Map<String, String>,
    ) = withContext(Dispatchers.IO) {
        // use closes the response even when checked throws.
        client.newCall(request(path, method, data, query).build()).execute().use {
            it.checked().body!!.string()
        }
    }

    suspend fun obj(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
    ) = JSONObject(text(path, method, body, query))

    suspend fun <T> list(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
        convert: (JSONObject) -> T,
    ): List<T> {
        val items = text(path, method, body, query)
        // JSON parsing is moved to Default because it is CPU work, not IO.
        return withContext(Dispatchers.Default) { JSONArray(items).objects(convert) }
    }

    // The cached catalogue is revalidated with its ETag; a 304 reuses the stored pieces.
    suspend fun catalogue(directory: File): List<Piece> = withContext(Dispatchers.IO) {
        // Hashing base keeps a separate cache file per server.
        val file = File(directory, "catalogue-${digest(base)}.json")
        val store = AtomicFile(file)
        // A missing or corrupt cache yields null, so the request is sent without If-None-Match.
        val previous = runCatching { JSONObject(store.readFully().decodeToString()) }.getOrNull()
        val request = request("pieces").apply {
            previous?.optString("etag")?.takeIf(String::isNotBlank)?.let {
                header("If-None-Match", it)
            }
        }.build()
        client.newCall(request).execute().use {
            // A 304 without a readable cache falls through to checked, which throws because 304 is
            // not a success code.
            if (it.code == 304 && previous != null) {
                return@use previous.getJSONArray("pieces").objects(::Piece)
            }
            val body = it.checked().body!!.string()
            val pieces = JSONArray(body)
            val parsed = pieces.objects(::Piece)
            // The cache is rewritten only when the response has an ETag. runCatching swallows
            // write failures, so parsed pieces are returned regardless.
            it.header("ETag")?.let { tag ->
                runCatching {
                    val output = store.startWrite()
                    try {
                        output.write(json("etag" to tag, "pieces" to pieces).toString().encodeToByteArray())
                        store.finishWrite(output)
                    } catch (error: Exception) {
                        // failWrite discards the partial write and leaves the previous file
                        // intact.
                        store.failWrite(output)
                        throw error
                    }
                }
            }
            parsed
        }
    }

    suspend fun avatar(user: Musician) =
        image("users/${user.id}/avatar", user.avatar, 256 * 1024)

    suspend fun banner(user: Musician) =
        image("users/${user.id}/banner", user.banner, 192 * 1024)

    private suspend fun image(path: String, version: String?, limit: Int) =
        withContext(Dispatchers.IO) {
            // A null version returns null without any network call.
            version ?: return@withContext null
            client.newCall(request(path, query = mapOf("v" to version)).build()).execute().use {
                val body = it.body.takeIf { _ -> it.isSuccessful }
                    ?: return@withContext null
                // contentLength is -1 when unknown, which passes this check, leaving the loop
                // below to enforce the limit.
                if (body.contentLength() > limit) return@withContext null
                val stream = body.byteStream()
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // With the 256 KiB avatar limit, 260,000 bytes already read plus an 8,192-byte
                    // chunk exceeds 262,144, so the download stops and returns null.
                    if (output.size() + read > limit) return@withContext null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }

    companion object {
        /**
         * Redirects are not followed, so a 3xx response reaches checked and becomes an ApiError.
         */
        private val client = OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(12, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()
        private val jsonType = "application/json; charset=utf-8".toMediaType()
    }
}
