/*
 * Calls the app's public helpers directly, as an outside caller would: Source lookup by id, the
 * Keys rules that decide whether a key is offered and how it is lit, Geometry's picture box and
 * middle test, AspectFrame's measuring, and TcJamActivity.timecode. Each check pins one input to
 * an expected output, so a change to any of these rules shows up here first.
 */
package com.cyravik.sonyremote

import android.view.View
import android.view.View.MeasureSpec
import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The public calls that nothing in the app calls, each as a caller would. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    @Test fun sourceFromIdMatchesExactIdsOnly() {
        assertEquals(Source.SONY_DIRECT, Source.fromId("sony"))
        assertEquals(Source.ACCSOON, Source.fromId("accsoon"))
        // The lookup is case-sensitive: "Sony" with a capital letter finds nothing.
        assertNull(Source.fromId("Sony"))
    }

    @Test fun keysLitFollowsItsRulesInOrder() {
        assertTrue(Keys.offers(Source.SONY_DIRECT, Key.ISO))
        assertFalse(Keys.offers(Source.ACCSOON, Key.ISO))
        val all = Key.entries.toSet()
        // A key the source does not offer is DEAD whatever the other arguments are.
        assertEquals(Lit.DEAD, Keys.lit(Source.ACCSOON, Key.ISO, all, true, true))
        // REC is DEAD when it is missing from the built set, or when the fourth argument is false,
        // even though the source offers it.
        assertEquals(Lit.DEAD, Keys.lit(Source.SONY_DIRECT, Key.REC, Keys.BUILT, true, true))
        assertEquals(Lit.DEAD, Keys.lit(Source.SONY_DIRECT, Key.REC, all, false, true))
        assertEquals(Lit.ON, Keys.lit(Source.SONY_DIRECT, Key.REC, all, true, true))
        assertEquals(Lit.OFF, Keys.lit(Source.SONY_DIRECT, Key.REC, all, true, false))
        // FULL stays lit on the second source with only the built keys and a false fourth
        // argument, so the last argument alone picks ON or OFF.
        assertEquals(Lit.ON, Keys.lit(Source.ACCSOON, Key.FULL, Keys.BUILT, false, true))
        assertEquals(Lit.OFF, Keys.lit(Source.ACCSOON, Key.FULL, Keys.BUILT, false, false))
    }

    @Test fun pictureBoxFitsEitherWayAndInMiddleTakesTheMiddleHalf() {
        assertArrayEquals(intArrayOf(889, 500, 111, 0), Geometry.pictureBox(1000, 500))
        assertArrayEquals(intArrayOf(500, 281, 0, 719), Geometry.pictureBox(500, 1000))
        // A zero side, or a negative third argument, gives an all-zero box.
        assertArrayEquals(intArrayOf(0, 0, 0, 0), Geometry.pictureBox(0, 500))
        assertArrayEquals(intArrayOf(0, 0, 0, 0), Geometry.pictureBox(500, 500, -1.0))
        // Whether a point is in the middle half: 25 and 75 of 100 are inside, 80 of 100 is not.
        assertTrue(Geometry.inMiddle(25f, 75f, 100f, 100f))
        assertFalse(Geometry.inMiddle(50f, 80f, 100f, 100f))
    }

    @Test fun aspectFrameMeasuresA16by9BoxInsideItsSpace() {
        val frame = AspectFrame(RuntimeEnvironment.getApplication())
        val child = View(frame.context).also(frame::addView)
        frame.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST))
        // Within 1000 by 1000, the widest 16:9 box is 1000 wide and 1000 × 9 / 16 = 562.5, rounded
        // to 563, high; the child gets the same size.
        assertEquals(1000 to 563, frame.measuredWidth to frame.measuredHeight)
        assertEquals(1000 to 563, child.measuredWidth to child.measuredHeight)
    }

    @Test fun timecodeCountsFramesAt25PerSecond() {
        // 520 ms into the second is 520 × 25 / 1000 = 13 frames, giving frame 13.
        val c = Calendar.getInstance().apply { set(2026, 0, 2, 12, 0, 5); set(Calendar.MILLISECOND, 520) }
        assertEquals("12:00:05:13", TcJamActivity.timecode(c.timeInMillis))
    }
}
