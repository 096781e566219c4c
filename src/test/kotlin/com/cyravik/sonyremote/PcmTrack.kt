/*
 * Replaces AudioTrack's native writes and timestamp so the app's audio can be checked without a
 * device. Float writes, used for LTC, and short writes, used for the beep, are copied into two
 * shared lists that tests read and clear. The reported timestamp lags the floats written by four
 * frames, so the app sees a track with a queue, as on a phone. Both lists are thread-safe because
 * the app writes from its own audio thread while tests read from theirs.
 */
package com.cyravik.sonyremote

import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's audio track, keeping the float and short PCM that the app writes. */
@Implements(AudioTrack::class)
class PcmTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_float(a: FloatArray, at: Int, n: Int, format: Int, blocking: Boolean): Int {
        // A copy of just the written range, so later reuse of the app's buffer does not change
        // what was kept.
        floats += a.copyOfRange(at, at + n)
        Thread.sleep(5)   // a blocking write takes time: the LTC loop does not spin
        return n
    }

    /** Plays as a real track does: four written 1920-sample frames are still queued. */
    @Implementation
    protected fun native_get_timestamp(position: LongArray): Int {
        // The played position is all floats written minus four 1920-sample frames, never below 0.
        // For example, ten frames written, 19_200 samples, report 11_520 played.
        position[0] = maxOf(0L, floats.sumOf { it.size }.toLong() - 4 * 1920)
        // The position is stamped with the current time, as a real timestamp pairs a frame count
        // with a time.
        position[1] = System.nanoTime()
        return 0
    }

    @Implementation
    protected fun native_write_short(a: ShortArray, at: Int, n: Int, format: Int, blocking: Boolean): Int {
        // Short writes are stored without a delay, so the beep is captured in one piece.
        shorts += a.copyOfRange(at, at + n)
        return n
    }

    companion object {
        /**
         * Static lists survive from test to test; KeysTest empties them before each one.
         */
        val floats = CopyOnWriteArrayList<FloatArray>()
        val shorts = CopyOnWriteArrayList<ShortArray>()
    }
}
