/*
 * Releases the audio track when the disposable effect ends, and does nothing if the track is null.
 */
package app.repertoire.android

import android.media.AudioTrack

import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseAudioTrackOnDispose(
    private val track: AudioTrack?,
) : DisposableEffectResult {
    override fun dispose() { track?.release() }
}
