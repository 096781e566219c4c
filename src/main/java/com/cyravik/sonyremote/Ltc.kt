package com.cyravik.sonyremote

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.Calendar
import kotlin.concurrent.thread

/**
 * Transmits the time supplied by [now] on the audio output as LTC timecode at
 * 25fps.
 */
class Ltc(private val now: () -> Long) {
    private val rate = 48_000
    private val fps = 25
    /**
     * 48000 / (25 × 80) = 24 samples per bit, so one frame is 1920 samples, exactly 40ms.
     */
    private val perBit = rate / (fps * 80)
    @Volatile private var running = false
    /** Counts the starts, so a loop that a later start() has replaced ends. */
    @Volatile private var runs = 0
    private var level = 0.6f

    fun start() {
        if (running) return
        running = true
        val run = ++runs
        thread(name = "ltc", priority = Thread.MAX_PRIORITY) {
            val frameSamples = perBit * 80
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                // Room for four frames of float samples.
                .setBufferSizeInBytes(frameSamples * 4 * 4)
                .build()
            track.play()

            val buf = FloatArray(frameSamples)
            var frameMs = (now() / 40 + 1) * 40     // next whole 40ms boundary

            while (running && run == runs) {
                // Stamp the frame with the time it will actually sound: frames play back to back,
                // so frameMs already runs ahead of the clock by what the buffer holds.
                encode(frameMs, buf)
                // The blocking write paces the loop to the playback rate.
                track.write(buf, 0, buf.size, AudioTrack.WRITE_BLOCKING)
                frameMs += 40                       // one frame at 25fps
            }
            track.stop()
            track.release()
        }
    }

    fun stop() { running = false }

    /** One frame (1920 samples) = one SMPTE/LTC frame for wall time [ms]. */
    private fun encode(ms: Long, out: FloatArray) {
        // Uses the default time zone, so local wall-clock time is sent.
        val c = Calendar.getInstance()
        c.timeInMillis = ms
        val h = c.get(Calendar.HOUR_OF_DAY); val m = c.get(Calendar.MINUTE)
        // Frame number 0..24. For example, 520ms × 25 / 1000 = 13.
        val s = c.get(Calendar.SECOND);      val f = c.get(Calendar.MILLISECOND) * fps / 1000

        val bits = IntArray(80)
        put(bits, 0, 4, f % 10);  put(bits, 8, 2, f / 10)
        put(bits, 16, 4, s % 10); put(bits, 24, 3, s / 10)
        put(bits, 32, 4, m % 10); put(bits, 40, 3, m / 10)
        put(bits, 48, 4, h % 10); put(bits, 56, 2, h / 10)
        // Sync word 0011111111111101 across bits 64..79.
        val sync = intArrayOf(0,0,1,1,1,1,1,1,1,1,1,1,1,1,0,1)
        for (i in 0..15) bits[64 + i] = sync[i]
        // Bit 59 steers the whole frame to an even count of zeros.
        if (bits.count { it == 0 } % 2 == 1) bits[59] = 1

        // Biphase-mark: the level always flips at each bit boundary, and flips
        // again mid-cell for a 1.
        var idx = 0
        for (b in bits) {
            // level is a field, so polarity carries over between frames and the frame edge still
            // gets its transition.
            level = -level
            for (i in 0 until perBit) {
                if (b == 1 && i == perBit / 2) level = -level
                out[idx++] = level
            }
        }
    }

    private fun put(bits: IntArray, at: Int, n: Int, v: Int) {
        // Least significant bit first within each field.
        for (i in 0 until n) bits[at + i] = (v shr i) and 1
    }
}
