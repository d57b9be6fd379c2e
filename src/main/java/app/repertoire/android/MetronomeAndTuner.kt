/*
 * Generates practice audio: metronome synthesises one bar of decaying sine clicks into a static
 * AudioTrack that loops until stopped, and tune reads microphone blocks on the default dispatcher,
 * passing each full block through detectPitch to the callback until its coroutine is cancelled.
 * detectPitch scores candidate periods with a normalised difference function, takes the first
 * clear dip, refines it, and converts the frequency to a note name and cents offset.
 */
package app.repertoire.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** A looping click track built in memory — no samples, any tempo. */
fun metronome(bpm: Int, beats: Int): AudioTrack {
    val sr = 24_000
    // Samples per beat, e.g. 120 bpm gives 24000 * 60 / 120 = 12000.
    val period = (sr * 60 / bpm.toDouble()).roundToInt()
    val data = ShortArray(period * beats)
    for (b in 0 until beats) {
        val freq = if (b == 0) 1760.0 else 1174.0
        // Each click lasts at most 857 samples (about 36 ms) and the rest of the beat stays zero,
        // which is silence.
        for (i in 0 until minOf(period, 857)) {
            val env = exp(-i / 135.0)
            data[b * period + i] = (20_000 * sin(freq * 2 * PI * i / sr) * env).toInt().toShort()
        }
    }
    // The byte size is twice the sample count because samples are 16-bit; a loop count of -1
    // repeats forever, so the caller must stop and release the track.
    return AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
        .setAudioFormat(AudioFormat.Builder()
            .setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(data.size * 2)
        .setTransferMode(AudioTrack.MODE_STATIC)
        .build()
        .apply { write(data, 0, data.size); setLoopPoints(0, data.size, -1); play() }
}

/** The tuner — live pitch detection via time-domain autocorrelation. */
suspend fun tune(onPitch: suspend (Pitch?) -> Unit) = withContext(Dispatchers.Default) {
    val rate = 22_050
    val buf = ShortArray(2048)
    val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val mic = AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(min, buf.size * 2))
    try {
        mic.startRecording()
        while (coroutineContext.isActive) {
            val read = mic.read(buf, 0, buf.size)
            if (read < 0) error("Couldn’t access the microphone.")
            // Short reads are skipped rather than analysed.
            if (read == buf.size) onPitch(detectPitch(buf, rate))
        }
    } finally {
        // stop() can throw if recording never started; catching it lets release() still run.
        runCatching { mic.stop() }
        mic.release()
    }
}

/** Autocorrelation → dominant frequency → nearest note and cents off (null = too quiet or no clear pitch). */
private fun detectPitch(samples: ShortArray, rate: Int): Pitch? {
    var energy = 0L
    for (s in samples) energy += abs(s.toLong())
    if (energy / samples.size < 40) return null           // too quiet to trust

    val n = samples.size
    // At 22050 Hz this gives lags 13 to 512.
    val minLag = rate / 1600                              // highest detectable ≈ 1600 Hz
    val maxLag = rate / 43                                // lowest detectable ≈ 43 Hz
    // Normalised difference function: 0 = perfect periodicity at that lag, 1 = none.
    val ndf = DoubleArray(maxLag + 1)
    var runningSum = 0.0
    for (lag in 1..maxLag) {
        var sum = 0.0
        // Summing over n - maxLag samples keeps i + lag in bounds for every lag.
        for (i in 0 until n - maxLag) {
            val d = (samples[i] - samples[i + lag]).toDouble()
            sum += d * d
        }
        runningSum += sum
        // Dividing by the running mean makes values near 0 mean strong periodicity.
        ndf[lag] = if (runningSum > 0) sum * lag / runningSum else 1.0
    }
    // Take the first local minimum under the confidence threshold.
    var best = minLag
    while (best < maxLag && ndf[best] > 0.15) best++
    if (best == maxLag) return null
    // Walks down to the bottom of the dip.
    while (best < maxLag && ndf[best + 1] < ndf[best]) best++
    // Parabolic interpolation around the minimum for sub-sample lag.
    val shift = if (best < maxLag) {
        val (a, b, c) = Triple(ndf[best - 1], ndf[best], ndf[best + 1])
        ((a - c) * 0.5 / (a - 2 * b + c)).takeIf { it.isFinite() }.orZero()
    } else 0.0
    val freq = rate / (best + shift)

    // 441 Hz gives 69.04, so midi 69 and about +4 cents.
    val midi = (69 + 12 * log2(freq / 440.0)).roundToInt()
    val cents = ((69 + 12 * log2(freq / 440.0)) - midi) * 100
    val names = listOf("C", "C♯", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B")
    // Octave is midi / 12 - 1, so 69 becomes "A4".
    return Pitch("${names[midi.mod(12)]}${midi / 12 - 1}", cents.roundToInt())
}

private fun Double?.orZero() = this ?: 0.0
