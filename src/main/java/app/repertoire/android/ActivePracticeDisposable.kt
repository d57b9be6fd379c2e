/*
 * Cleans up an active practice when a Compose disposable effect ends: the lifecycle observer is
 * removed from its owner first, then the practice audio is closed.
 */
package app.repertoire.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ActivePracticeDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val audio: PracticeAudio,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        audio.close()
    }
}
