/*
 * Checks a typed server address, switches to it after a health check and saves it, then restores
 * any token stored for that server and reloads its session.
 */
package app.repertoire.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

suspend fun RepertoireModel.changeServerBody(input: String, done: () -> Unit) {
    val url = input.trim().toHttpUrlOrNull()
    // Addresses with credentials, a query or a fragment are rejected.
    if (
        url == null ||
        url.encodedUsername.isNotEmpty() ||
        url.encodedPassword.isNotEmpty() ||
        url.query != null ||
        url.fragment != null
    ) {
        error = "Enter a valid server address."
        return
    }
    if (!url.isHttps) {
        error = "Enter an HTTPS server address."
        return
    }
    val normalizedServer = url.toString().trimEnd('/')
    if (normalizedServer == server) {
        done()
        return
    }
    // If the health request fails, it throws before any state changes, so the current server
    // stays.
    RepertoireApi(normalizedServer, null).obj("health")
    reset()
    server = normalizedServer
    prefs.edit().putString("server", server).apply()
    done()
    try {
        // Restore the token saved for the new server, if any, and reload its session.
        token = withContext(Dispatchers.IO) { vault.read(server) }
        if (token != null) {
            needsReconnect = true
            val serverApi = api
            serverApi.loadSession(Musician(serverApi.obj("me")))
        }
    } finally {
        restoring = false
    }
}
