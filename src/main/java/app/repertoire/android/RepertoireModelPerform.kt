package app.repertoire.android

import java.util.concurrent.CancellationException

suspend fun RepertoireModel.performBody(action: suspend () -> Unit) {
    try {
        action()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (e is ApiError && e.status == 401 && token != null) {
            // A failure while clearing must not stop the error from showing.
            runCatching { clearSession() }
            error = message(e)
        } else if (e is ApiError && e.gateway && (user != null || needsReconnect)) {
            // With a known or reconnecting session, a gateway error marks the server
            // as unavailable instead of showing an error.
            serverUnavailable = true
        } else {
            error = message(e)
        }
    } finally {
        busy = false
    }
}
