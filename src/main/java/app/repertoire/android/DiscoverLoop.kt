/*
 * Refreshes the discover screen's feed and followed practice sessions every thirty seconds until
 * the calling coroutine is cancelled. It reports the loading state and any error through shared
 * Compose states.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun discoverLoop(
    model: RepertoireModel,
    loading: MutableState<Boolean>,
    feed: MutableState<List<Post>?>,
    error: MutableState<String?>,
    active: MutableState<List<JSONObject>>,
) {
    while (true) {
        loading.value = true
        try {
            feed.value = model.api.list("feed", convert = ::Post)
            error.value = null
            active.value = model.api.list("practice/following", convert = { it })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed fetch keeps previously loaded values in place and only sets the message.
            error.value = message(e)
        } finally {
            loading.value = false
        }
        // Runs after success or failure alike, so failed fetches retry on the same interval.
        delay(30_000)
    }
}
