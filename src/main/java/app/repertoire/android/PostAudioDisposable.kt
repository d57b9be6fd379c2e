/*
 * Cleans up a post's audio playback when its Compose effect is disposed.
 */
package app.repertoire.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File

internal class PostAudioDisposable(private val audio: PracticeAudio, private val fileState: MutableState<File?>) : DisposableEffectResult {
    override fun dispose() {
        audio.close()
        // Nothing is deleted while the state still holds null.
        fileState.value?.delete()
    }
}
