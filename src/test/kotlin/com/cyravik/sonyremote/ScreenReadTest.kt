/*
 * Drives the camera-screen reader with frames from CameraFeed and text lines from TextRecognizer,
 * whose output is supplied by the screen lambda here. screen gives, for any phone time, the time
 * codes shown on a camera's screen and their boxes; the seen counter goes up each time the
 * recognizer is asked. frames steps the looper one 40 ms frame per read so that readings and the
 * app clock stay in step. The tests cover locking the generator offset, permissions, rejecting
 * disagreeing or impossible readings, choosing the reading nearest the box, pinch zoom and pan of
 * the crop, closing the reader, and a reading across midnight.
 */
package com.cyravik.sonyremote

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CaptureRequest
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import android.graphics.Rect
import android.view.TextureView
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.CameraFeed

/** Reading a camera's screen: TcJamActivity and ScreenReader against the phone's camera feed and the ML Kit stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")   // a phone tall enough for the finder
class ScreenReadTest {
    /**
     * How many times the recognizer has been asked; frames waits on it to know a frame was read.
     */
    private val seen = AtomicInteger()
    /** What the camera's screen shows, by phone time: its time code [offset] ms ahead, OCR slips on odd frames. */
    private var offset = 0L
    /**
     * By default one time code in a fixed box, offset ms ahead of the phone. On odd 40 ms periods
     * 0 reads as O and 1 as l.
     */
    private var screen: (Long) -> List<Pair<String, Rect>> = { t -> listOf(tc(t + offset, slips = t / 40 % 2 == 1L) to Rect(310, 600, 410, 680)) }

    @Before fun scene() {
        // Set up before every test, so each one starts with a fresh camera feed.
        CameraFeed.install()
        // Each recognizer call reads screen at the current phone time and counts the call.
        TextRecognizer.inView = { screen(now()).map { Text.Line(it.first, it.second) }.also { seen.incrementAndGet() } }
    }

    private fun tc(ms: Long, slips: Boolean = false): String {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        // Frames are milliseconds × 25 / 1000, so 520 ms gives frame 13.
        val s = "%02d:%02d:%02d:%02d".format(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND], c[Calendar.MILLISECOND] * 25 / 1000)
        return if (slips) s.replace('0', 'O').replace('1', 'l') else s
    }

    private fun openReader(): TcJamActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val app = launch(); idle()
        app.view("CAMERA SCREEN TC").performClick(); idle()
        // The reader's only TextureView is handed to the feed as its surface, which lets the
        // camera session start.
        CameraFeed.surfaceReady(app.window.decorView.all().filterIsInstance<TextureView>().single())
        // The reader is open once the feed has a capture request; until gives the camera thread
        // real time to get there.
        until { CameraFeed.request != null }
        return app
    }

    /** [n] frames read, at 25 fps: the clock waits while one is read; one that the busy reader skips is sent again. */
    private fun frames(n: Int) = repeat(n) {
        val before = seen.get()
        // A frame sent while the reader is still busy is dropped without a read, so it is sent
        // again until the count moves.
        while (seen.get() == before) {
            CameraFeed.frame()
            // Up to 200 ms of real time for the recognizer thread to answer.
            val end = System.nanoTime() + 200_000_000
            while (seen.get() == before && System.nanoTime() < end) Thread.sleep(1)
            Thread.sleep(3)   // the recognizer's listeners reach the main looper
            // One 25 fps frame of app time per round, so the phone clock moves as a real camera's
            // frames would.
            idle(40)
        }
    }

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("tcjam", Context.MODE_PRIVATE)

    @Test fun locksTheGeneratorToACameraScreenThatRunsAhead() {
        // 3_725_520 ms is 01:02:05 and 520 ms, which is frame 13.
        offset = 3_725_520
        val app = openReader()
        frames(6)
        // Six readings all agree, even though half of them have O and l in place of 0 and 1.
        assertTrue(app.view("reading…").text.startsWith("reading…  6 of 6 agree"))
        // Six more readings lock the offset; the stored value is within one 40 ms frame of the
        // camera's lead.
        frames(6)
        app.view("LOCKED")
        assertTrue(prefs.getLong("offset", 0).toString(), abs(prefs.getLong("offset", 0) - offset) < 40)
        app.view("from a camera screen")
        assertEquals(tc(now() + offset).take(8), app.clock.take(8))

        // Once locked, each new reading compares the camera with the generator: first IN SYNC,
        // then 200 ms, five frames, later it shows DRIFTED.
        frames(1); app.view("IN SYNC")
        offset += 200
        frames(1); assertTrue(app.view("DRIFTED").text.endsWith("frames  ·  READ again"))
        // The locked offset is kept in the preferences, so a new launch starts on the
        // camera-screen time.
        launch().also { idle() }.view("from a camera screen")
    }

    @Test fun theReadKeyAsksForTheCameraAndTheReadExtraOpensTheReader() {
        val app = launch(); idle()
        app.view("CAMERA SCREEN TC").performClick()
        val asked = shadowOf(app).lastRequestedPermission
        // The camera permission is asked with request code 8.
        assertEquals(8, asked.requestCode)
        app.onRequestPermissionsResult(8, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)); idle()
        assertTrue(app.log, "camera permission refused" in app.log)
        // A refusal only logs: no reader opens, so no CLOSE key is shown.
        assertTrue(app.texts().none { it.text == "CLOSE" })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        app.onRequestPermissionsResult(8, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)); idle()
        app.view("CLOSE")

        // The permission was granted above, so a "read" extra on the launch intent opens the
        // reader at once.
        launch(Intent().putExtra("read", true)).also { idle() }.view("CLOSE")
    }

    @Test fun disagreeingReadingsDoNotLockAndImpossibleTimeCodesAreDropped() {
        val app = openReader()
        // Every reading jumps one second per recognizer call, so no two readings ever agree.
        screen = { t -> listOf(tc(t + seen.get() * 1000L) to Rect(310, 600, 410, 680)) }
        frames(80)
        // After 80 disagreeing frames the reader gives up with "could not lock", and the next
        // reading starts a new count at 1 of 1.
        app.view("could not lock")
        frames(1); app.view("reading…  1 of 1 agree")
        // Frame 25 does not exist at 25 fps and minute 60 does not exist; both are dropped,
        // leaving the count at 1 of 1.
        for (bad in listOf("12:00:00:25", "12:60:00:00")) {
            screen = { listOf(bad to Rect(310, 600, 410, 680)) }
            frames(1)
        }
        app.view("reading…  1 of 1 agree")
    }

    @Test fun theTimeCodeNearestTheBoxWinsAndDraggingTheBoxMovesIt() {
        val app = openReader()
        val far = 7_200_000L
        // A second code two hours ahead sits up and to the left; the default box is nearest the
        // original code.
        screen = { t -> listOf(tc(t + far) to Rect(166, 334, 266, 434), tc(t + offset) to Rect(310, 600, 410, 680)) }
        frames(3)
        // The eight characters after "CAMERA  " are the camera's hh:mm:ss.
        val camera = { app.view("CAMERA  ").text.drop(8).take(8) }
        assertEquals(tc(now() + offset).take(8), camera())

        val finder = app.window.decorView.all().filterIsInstance<AspectFrame>().single()
        // A drag from the box's centre toward 30% of the finder moves the box onto the other code.
        touch(finder, MotionEvent.ACTION_DOWN, finder.width / 2f, finder.height / 2f)
        touch(finder, MotionEvent.ACTION_MOVE, finder.width * .3f, finder.height * .3f)
        touch(finder, MotionEvent.ACTION_UP, finder.width * .3f, finder.height * .3f)
        app.view("box moved: reading here")
        frames(2)
        assertEquals(tc(now() + far).take(8), camera())
        // Moving the box restarts the count, so only the two readings since the move agree.
        app.view("reading…  2 of 2 agree")
    }

    @Test fun pinchZoomsTheCropAndADragOutsideTheBoxPansIt() {
        val app = openReader()
        val finder = app.window.decorView.all().filterIsInstance<AspectFrame>().single()
        val (x, y) = finder.width / 2f to finder.height / 2f
        fun pinch(from: Float, to: Float) {
            touch(finder, MotionEvent.ACTION_DOWN, x - from, y)
            // Shifting 1 by 8 bits puts pointer index 1 into the action, making this the second
            // finger's down.
            touch(finder, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), x - from, y, x + from, y)
            touch(finder, MotionEvent.ACTION_MOVE, x - from - 20, y, x + from + 20, y)   // past the slop: the pinch begins
            touch(finder, MotionEvent.ACTION_MOVE, x - to, y, x + to, y)
            touch(finder, MotionEvent.ACTION_POINTER_UP or (1 shl 8), x - to, y, x + to, y)
            touch(finder, MotionEvent.ACTION_UP, x - to, y)
        }
        val crop = { CameraFeed.request!!.get(CaptureRequest.SCALER_CROP_REGION) }
        pinch(100f, 240f)
        // At 2× the crop is the middle half of the array in each direction, which places the
        // array's centre at 2000, 1500.
        until { crop() == Rect(1000, 750, 3000, 2250) }
        app.view("zoom 2.0×")
        pinch(100f, 360f)
        // At 4× the crop is 1000 by 750 around the same centre.
        until { crop() == Rect(1500, 1125, 2500, 1875) }
        app.view("zoom 4.0×")

        // A touch at the finder's corner, outside the box, pans the crop instead of moving the
        // box.
        touch(finder, MotionEvent.ACTION_DOWN, 2f, 2f)
        touch(finder, MotionEvent.ACTION_MOVE, 2f, 5000f)
        touch(finder, MotionEvent.ACTION_UP, 2f, 5000f)
        // A drag far past the edge leaves the crop's left side at 0 while its vertical band stays
        // unchanged: the crop stops at the array's edge.
        until { crop() == Rect(0, 1125, 1000, 1875) }
    }

    private fun touch(v: View, action: Int, vararg xy: Float) {
        // xy holds x, y pairs, one per pointer, and pointer ids run from 0.
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test fun closeRemovesTheReader() {
        val app = openReader()
        app.view("CLOSE").performClick(); idle()
        assertTrue(app.log, "reader closed" in app.log)
        assertTrue(app.window.decorView.all().none { it is TextureView })
    }

    @Test fun aCameraJustAfterMidnightAgainstAPhoneJustBeforeGivesASmallOffset() {
        // Today at 23:59:59 on the phone; with a 2000 ms lead the camera shows 00:00:01 of the
        // next day.
        val c = Calendar.getInstance().apply { timeInMillis = now(); set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(c.timeInMillis - now()))
        offset = 2_000
        val app = openReader()
        frames(12)
        app.view("LOCKED")
        // The stored offset must be about +2000 ms, not 2000 minus a whole day.
        assertTrue(prefs.getLong("offset", 0).toString(), abs(prefs.getLong("offset", 0) - offset) < 40)
    }
}
