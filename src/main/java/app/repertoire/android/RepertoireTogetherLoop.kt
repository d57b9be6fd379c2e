/*
 * Refreshes together state at once, then every 4 seconds until the coroutine is cancelled.
 */
package app.repertoire.android

import kotlinx.coroutines.delay

suspend fun repertoireTogetherLoop(model: RepertoireModel) {
    model.refreshTogether()
    while (true) {
        delay(4_000)
        model.refreshTogether()
    }
}
