/*
 * Records microphone audio as AAC in an MPEG-4 file and plays files back, holding one
 * MediaRecorder and one MediaPlayer in fields. Starting a recording or a playback first releases
 * any current player, and close stops both. The recorder and recording fields are set together
 * only after start succeeds, and stopRecording clears them together.
 */
package app.repertoire.android

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

/** Owns at most one recorder and one player at a time. */
class PracticeAudio(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var recording: File? = null
    private var player: MediaPlayer? = null

    fun record(file: File) {
        stopPlayback()
        // From API 31 the recorder takes the Context; older versions use the deprecated
        // no-argument constructor.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioEncodingBitRate(96_000)
            next.setAudioSamplingRate(44_100)
            next.setOutputFile(file.absolutePath)
            next.prepare()
            next.start()
            recorder = next
            recording = file
        } catch (error: RuntimeException) {
            // A failed setup releases the half-built recorder and removes the partial file before
            // rethrowing, so the fields keep their earlier values.
            next.release()
            file.delete()
            throw error
        } catch (error: IOException) {
            next.release()
            file.delete()
            throw error
        }
    }

    fun stopRecording(): File? {
        val current = recorder ?: return null
        val file = recording
        recorder = null
        recording = null
        return try {
            current.stop()
            file
        } catch (_: RuntimeException) {
            file?.delete()
            null
        } finally {
            current.release()
        }
    }

    fun play(file: File, finished: () -> Unit) {
        stopPlayback()
        val next = MediaPlayer()
        player = next
        try {
            next.setDataSource(file.absolutePath)
            // prepareAsync returns before the player is ready, so playback starts in this
            // callback. Completion and error both release the player and then call finished.
            next.setOnPreparedListener { it.start() }
            next.setOnCompletionListener { stopPlayback(); finished() }
            next.setOnErrorListener { _, _, _ -> stopPlayback(); finished(); true }
            next.prepareAsync()
        } catch (error: Exception) {
            stopPlayback()
            throw error
        }
    }

    fun stopPlayback() {
        player?.release()
        player = null
    }

    fun close() {
        stopRecording()
        stopPlayback()
    }
}
