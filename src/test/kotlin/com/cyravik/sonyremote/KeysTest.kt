/*
 * Checks the keys that work without a camera by pressing them on the launched activity and reading
 * the screen, the stored preferences and the audio sent to PcmTrack. The generator offset and the
 * toggles live in the "tcjam" preferences, so tests preset them before launch and read them back
 * afterwards. PcmTrack's shared float and short lists collect the LTC and beep audio and are
 * emptied before each test. decodeLtc turns one written LTC frame back into the hh:mm:ss:ff text
 * that TcJamActivity.timecode gives, so audio and clock can be compared directly.
 */
package com.cyravik.sonyremote

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import kotlin.math.abs

/** The keys that need no camera, each through TcJamActivity. */
@RunWith(RobolectricTestRunner::class)
class KeysTest {
    /**
     * The same preferences file the app reads at launch, so values written here take effect on the
     * next launch.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tcjam", Context.MODE_PRIVATE)

    /**
     * The lists are static and shared by every test in the run, so leftovers from another test
     * would break the counts.
     */
    @Before fun clear() { PcmTrack.floats.clear(); PcmTrack.shorts.clear() }

    @Test fun phoneClockKeyPutsTheGeneratorBackOnThePhoneClock() {
        // 3_723_000 ms is 1 h 2 min 3 s, so the generator starts that far ahead of the phone
        // clock.
        prefs.edit().putLong("offset", 3_723_000).apply()
        val app = launch(); idle()
        assertEquals(TcJamActivity.timecode(now() + 3_723_000), app.clock)
        app.view("from a camera screen")

        // 20 ms of looper time lets the clock label redraw after the offset is dropped.
        app.view("PHONE CLOCK").performClick(); idle(20)
        assertEquals(TcJamActivity.timecode(now()), app.clock)
        app.view("from the phone clock")
        assertTrue(app.log, "generator back to the phone's clock" in app.log)
    }

    @Test fun clapAndFollowTogglesFlipAndAreStored() {
        val app = launch(); idle()
        app.view("CLAP AFTER REC: ON").performClick()
        app.view("SYNC CAMERA REC BUTTONS: ON").performClick()
        // Both toggles default to on, so reading them with a default of true and getting false
        // proves the taps were stored.
        assertFalse(prefs.getBoolean("clap", true))
        assertFalse(prefs.getBoolean("follow", true))

        // A fresh launch reads the stored toggles: the labels now start at OFF, and flipping clap
        // stores true again.
        val again = launch(); idle()
        again.view("CLAP AFTER REC: OFF").performClick()
        again.view("SYNC CAMERA REC BUTTONS: OFF")
        assertTrue(prefs.getBoolean("clap", false))
    }

    @Test fun ltcOutSendsTheGeneratorTimeAsLtcAndStops() {
        // The generator runs 5_025_480 ms ahead, 1 h 23 min 45 s 480 ms, an exact multiple of 40
        // ms.
        prefs.edit().putLong("offset", 5_025_480).apply()
        val app = launch(); idle()
        app.view("AUDIO TC (LTC) OUT: OFF").performClick()
        app.view("AUDIO TC (LTC) OUT: ON")
        val deadline = System.nanoTime() + 5_000_000_000
        // The LTC writer runs on its own thread, so this waits up to 5 s of real time for eight
        // frames.
        while (PcmTrack.floats.size < 8 && System.nanoTime() < deadline) Thread.sleep(10)
        // frames follow each other 40 ms apart, however much the track holds queued
        val first = (app.gen() / 40 + 1) * 40
        assertEquals((0..7).map { TcJamActivity.timecode(first + 40L * it) }, PcmTrack.floats.take(8).map(::decodeLtc))

        // After OFF, two 100 ms windows with no new frames show that the writer has stopped.
        app.view("AUDIO TC (LTC) OUT: ON").performClick()
        Thread.sleep(100)
        val written = PcmTrack.floats.size
        Thread.sleep(100)
        assertEquals(written, PcmTrack.floats.size)
        app.view("AUDIO TC (LTC) OUT: OFF")
    }

    /** One 1920-sample biphase-mark frame, 24 samples a bit, back to hh:mm:ss:ff. */
    private fun decodeLtc(pcm: FloatArray): String {
        // 80 bits at 24 samples each; 1920 samples is one 25 fps frame at 48 kHz.
        assertEquals(1920, pcm.size)
        // In biphase mark a 1 flips polarity mid-cell, so samples 11 and 12 of each cell differ in
        // sign only for a 1.
        val bits = IntArray(80) { if ((pcm[it * 24 + 11] > 0) != (pcm[it * 24 + 12] > 0)) 1 else 0 }
        // Bits 64 to 79 must hold the LTC sync word.
        assertEquals("0011111111111101", bits.drop(64).joinToString(""))
        // Bits are least significant first. For example, bits 1,0,1 at the field's start read as 1
        // + 0 + 4 = 5.
        fun field(at: Int, n: Int) = (0 until n).sumOf { bits[at + it] shl it }
        // Each pair is a tens field followed by its units field, from hours tens down to frame
        // units.
        return "%d%d:%d%d:%d%d:%d%d".format(field(56, 2), field(48, 4), field(40, 3), field(32, 4),
            field(24, 3), field(16, 4), field(8, 2), field(0, 4))
    }

    @Test fun clapNowBeepsBlinksTheTorchAndShowsTheClapFrame() {
        // A back camera with a flash unit, so the app has a torch to blink.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(cm).addCamera("0", chars)
        val app = launch(); idle()

        val tapped = app.gen()
        app.view("CLAP NOW").performClick()
        // A second tap while the clap runs must not start another sequence.
        app.view("CLAPPING").performClick()   // a second tap while clapping does nothing
        // The torch is on at 0, 800, 1600 and 2400 ms and off 40 ms after each. Idling 760 ms
        // after each off-check lands on the next on-time.
        for (t in longArrayOf(0, 800, 1600, 2400)) {
            idle(if (t == 0L) 0 else 760)
            assertTrue(shadowOf(cm).getTorchMode("0"))
            idle(40)
            assertFalse(shadowOf(cm).getTorchMode("0"))
        }
        // The clap frame shows the time code of the last flash, 2400 ms after the tap.
        assertEquals("CLAP\n" + TcJamActivity.timecode(tapped + 2400), app.view("CLAP\n").text.toString())
        app.view("CLAPPING")
        // About 2.8 s after the tap the key is back to CLAP NOW, and by 2.9 s the clap frame is
        // gone.
        idle(400)
        app.view("CLAP NOW")
        idle(100)
        assertTrue(app.texts().none { it.text.startsWith("CLAP\n") })

        // The beep is one short-PCM write at 48 kHz; seconds are turned into sample indexes by
        // multiplying by 48000.
        val pcm = PcmTrack.shorts.single()
        fun loudest(from: Double, to: Double) = (((from * 48000).toInt()) until minOf(pcm.size, (to * 48000).toInt())).maxOf { abs(pcm[it].toInt()) }
        for (t in doubleArrayOf(0.0, 0.8, 1.6, 2.4)) {
            // Each beep is loud within 0.3 s of its beat and fully silent from 0.31 s until just
            // before the next one.
            assertTrue(loudest(t, t + 0.3) > 10_000)
            assertEquals(0, loudest(t + 0.31, t + 0.79))
        }
    }

    @Test fun clockPanelTapOpensTheFullScreenTimeCodeAndATapClosesIt() {
        val app = launch(); idle()
        // The panel is the parent of the shown clock text, found by matching the clock's current
        // value.
        val panel = app.texts().first { it.text.toString() == app.clock }.parent as View
        panel.performClick(); idle()
        // The last time-code-shaped text on screen is the full-screen one, added after the main
        // clock.
        val big = app.texts().last { Regex("\\d\\d:\\d\\d:\\d\\d:\\d\\d").matches(it.text) }
        idle(1000)
        assertEquals(TcJamActivity.timecode(app.gen()), big.text.toString())

        val shown = big.text.toString()
        (big.parent as View).performClick(); idle(500)
        assertFalse(big.isShown)
        // Once closed, the big view stops updating: its text stays as it was at the close tap.
        assertEquals(shown, big.text.toString())
    }

    @Test fun helpKeyOpensTheHelp() {
        val app = launch(); idle()
        app.view("HELP").performClick()
        assertEquals(TcJamActivity.HELP, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
