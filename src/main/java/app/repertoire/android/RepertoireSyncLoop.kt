/*
 * Until its coroutine is cancelled, syncs presence, probes the server and refreshes notifications,
 * then suspends 30 seconds.
 */
package app.repertoire.android

import kotlinx.coroutines.delay

suspend fun repertoireSyncLoop(model: RepertoireModel) {
    while (true) {
        model.syncPresence()
        model.probeServer()
        model.refreshNotifications()
        delay(30_000)
    }
}
