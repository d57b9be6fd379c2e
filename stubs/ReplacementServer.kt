/*
 * Stand-in for the Repertoire JSON server (the app's hosted backend, which cannot be had here).
 * A small in-memory HTTPS server on the loopback interface for tests and the start command: it
 * serves the calls RepertoireApi makes (accounts, repertoire, catalogue, social, practice, plans),
 * keeps all state in memory and "mails" verification and reset codes to `outbox` and stdout.
 * This file holds the transport; ReplacementStore.kt and the files beside it hold the routes.
 */
package app.repertoire.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReplacementServer private constructor(private val http: HttpsServer, private val pool: ExecutorService, private val store: Store) {
    val url: String get() = "https://localhost:${http.address.port}"
    val outbox: List<String> get() = store.outbox

    fun stop() { http.stop(0); pool.shutdownNow() }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestBody.readBytes().decodeToString()
            // The app reads bodies on DELETE too, so every method may carry one.
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            val call = Call(exchange.requestMethod, exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, Charsets.UTF_8) }, query(exchange.requestURI.rawQuery), body,
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
                exchange.requestHeaders.getFirst("If-None-Match"))
            // One lock keeps the in-memory state consistent; answers are serialised inside it because
            // some are stored objects (smart plans, saved practice results) that later calls change.
            synchronized(store) { store.dispatch(call).let { it as? Reply ?: Reply(200, it.toString().encodeToByteArray()) } }
        } catch (failure: Fail) {
            Reply(failure.code, JSONObject().put("error", failure.message).toString().encodeToByteArray())
        } catch (failure: JSONException) {
            Reply(400, JSONObject().put("error", "The request could not be read.").toString().encodeToByteArray())
        } catch (failure: Exception) {
            failure.printStackTrace()
            Reply(500, JSONObject().put("error", "The server could not complete the request.").toString().encodeToByteArray())
        }
        exchange.let {
            reply.headers.forEach { (key, value) -> it.responseHeaders.set(key, value) }
            val bytes = reply.bytes
            // A 304 and an empty body go out with no body at all (-1); 0 would mean chunked.
            if (bytes == null || bytes.isEmpty()) it.sendResponseHeaders(reply.code, -1)
            else {
                it.responseHeaders.set("Content-Type", reply.type)
                it.sendResponseHeaders(reply.code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
            it.close()
        }
    }

    companion object {
        fun start(port: Int = 0, keystore: File = File("target/test-tls/server-san.p12"), password: String = "changeit"): ReplacementServer {
            val secret = password.toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, secret) } }
            // Inside Robolectric, Conscrypt is installed first and SunJSSE's engine fails there, so
            // the context comes from Conscrypt whenever it is present; a plain JVM uses the default.
            val conscrypt = Security.getProvider("Conscrypt") != null
            val managers = (if (conscrypt) KeyManagerFactory.getInstance("SunX509", "SunJSSE")
                else KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())).apply { init(keys, secret) }
            val tls = (if (conscrypt) SSLContext.getInstance("TLS", "Conscrypt") else SSLContext.getInstance("TLS"))
                .apply { init(managers.keyManagers, null, null) }
            val http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newFixedThreadPool(4)
            val store = Store()
            val server = ReplacementServer(http, pool, store)
            http.httpsConfigurator = HttpsConfigurator(tls)
            http.executor = pool
            http.createContext("/") { server.handle(it) }
            http.start()
            // Catalogue editions are linked by absolute URL, so the store learns its address.
            store.base = server.url
            return server
        }

        @JvmStatic fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 8443, args.getOrNull(1)?.let(::File) ?: File("target/test-tls/server-san.p12"))
            println(server.url)
            Thread.currentThread().join()
        }

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
    }
}

/** One request. Numeric path segments are ids; the route is the method plus the path with ids as "#". */
internal class Call(val method: String, val segments: List<String>, val query: Map<String, String>, val body: JSONObject,
    val token: String?, val etag: String?) {
    val ids = segments.mapNotNull(String::toLongOrNull)
    val route = method + " " + segments.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
    fun int(key: String, default: Int, range: IntRange) = query[key]?.toIntOrNull()?.coerceIn(range) ?: default
}

internal class Fail(val code: Int, message: String) : Exception(message)
internal class Reply(val code: Int, val bytes: ByteArray?, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())
internal fun fail(code: Int, message: String): Nothing = throw Fail(code, message)
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
internal fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else List(length()) { getInt(it) }
/** A trimmed string, or null for a missing, null or blank value (optString would give "null"). */
internal fun JSONObject.text(key: String) = if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }
internal fun JSONObject.positive(key: String) = optInt(key).takeIf { it > 0 }
internal fun now() = System.currentTimeMillis() / 1000
