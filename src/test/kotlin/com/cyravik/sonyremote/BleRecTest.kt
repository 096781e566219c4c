/*
 * Drives the Bluetooth LE remote through the real activity, with BleCamera objects that advertise,
 * bond, record presses and report recording state. Each test launches the app, moves the main
 * looper's clock with idle, and reads the result from the camera objects and the shown texts. The
 * tests cover which advertisers get a GATT connection, REC ALL with and without a ready camera,
 * the press-and-release timing and the clap prompt that follows a start, echo-proof following of a
 * camera's own REC button, and the display of a refused write and of a lost link that comes back.
 */
package com.cyravik.sonyremote

import android.bluetooth.BluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BleCamera

/** REC ALL over Bluetooth LE: TcJamActivity and BleRemote against Sony camera stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BleRecTest {
    /**
     * The bytes BleCamera records for a REC press; each press is followed by a release write.
     */
    private val press = listOf(1, 0x0f)
    private val release = listOf(1, 0x0e)

    /**
     * Every test needs the adapter on, or nothing connects or scans.
     */
    @Before fun on() = BleCamera.bluetoothOn()

    /**
     * The number of GATT connections opened to the camera's device; a second connection to the
     * same camera would show as 2.
     */
    private fun gatts(cam: BleCamera) = shadowOf(cam.device).bluetoothGatts.size

    @Test fun bondedAndScannedCamerasConnectOnceAndPair() {
        val bonded = BleCamera("ILCE-7M4", "00:11:22:33:44:01").bonded()
        val byName = BleCamera("ZV-E10", "00:11:22:33:44:02", sonyData = false)
        val app = launch(); idle()
        // The bonded camera connects at launch, so its row already ends with the link state.
        app.view("α7 IV  STBY").text.toString().let { assertTrue(it, it.endsWith("BT")) }

        val bySonyData = BleCamera("RX0", "00:11:22:33:44:03")
        val notACamera = BleCamera("Headphones", "00:11:22:33:44:04", sonyData = false)
        // The name-only camera advertises twice, yet the expected counts below still give it
        // exactly one connection. The advertiser with neither a camera name nor the camera data
        // gets none.
        listOf(bonded, byName, byName, bySonyData, notACamera).forEach { it.advertise() }; idle()
        assertEquals(listOf(1, 1, 1, 0), listOf(bonded, byName, bySonyData, notACamera).map(::gatts))
        // A camera found by scanning shows "BT pairing" at first and plain "BT" once 1000 ms have
        // passed.
        assertTrue(app.view("ZV-E10  STBY").text.endsWith("BT pairing"))
        idle(1000)
        assertTrue(app.view("ZV-E10  STBY").text.endsWith("BT"))
    }

    @Test fun recAllWithNoCameraReadyHintsAndScansAgain() {
        // After 120 s of app time the scan has stopped; the next assert relies on that.
        val app = launch(); idle(120_000)
        val scanner = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner)
        assertTrue(scanner.activeScans.isEmpty())
        app.view("REC ALL").performClick(); idle()
        assertTrue(app.log, "no camera ready yet" in app.log)
        // A REC ALL with no ready camera starts exactly one new scan.
        assertEquals(1, scanner.activeScans.size)
    }

    @Test fun recAllPressesEveryReadyCameraAndClapsOnlyAfterAStart() {
        val a = BleCamera("ILCE-7M4", "00:11:22:33:44:01").bonded()
        val b = BleCamera("ILCE-1", "00:11:22:33:44:02").bonded()
        val app = launch(); idle()
        app.view("REC ALL").performClick(); idle()
        // Camera a gets its press at once. By 119 ms camera b also has its press, and neither has
        // a release yet.
        assertEquals(listOf(press), a.written)
        idle(119); assertEquals(listOf(press), b.written)
        // At the 120 ms mark both releases go out, so a press is held 120 ms.
        idle(1)
        assertEquals(listOf(press, release), a.written)
        assertEquals(listOf(press, release), b.written)
        assertTrue(a.recording && b.recording)
        // One "● REC" row per recording camera.
        assertEquals(2, app.texts().count { "● REC\n" in it.text })
        app.view("REC · tap to STOP ALL")
        // The clap prompt still shows 1800 ms after the press, and the clap is running by 1900 ms.
        idle(1800); app.view("CLAP NOW")
        idle(100); app.view("CLAPPING")

        // STOP ALL presses both cameras again; 2200 ms is enough for the press, the release and
        // the state change.
        idle(3000); app.view("REC · tap to STOP ALL").performClick(); idle(2200)
        assertFalse(a.recording || b.recording)
        // A stop leaves the clap key idle: only a start triggers the automatic clap.
        app.view("CLAP NOW")
        app.view("CLAP AFTER REC: ON").performClick()
        // With clapping after REC turned off, a start leaves CLAP NOW untouched.
        app.view("REC ALL").performClick(); idle(2200)
        assertTrue(a.recording)
        app.view("CLAP NOW")
    }

    @Test fun followPressesTheCamerasOutOfStepButNotEchoesOrWhenOff() {
        val a = BleCamera("ILCE-7M4", "00:11:22:33:44:01").bonded()
        val b = BleCamera("ILCE-1", "00:11:22:33:44:02").bonded()
        val app = launch(); idle(3100)   // the clock starts near 0: be past 3 s of any press

        // A press on a's own button is followed: the app presses b, and a's row counts the one
        // camera it led.
        a.pressRec(); idle(200)
        assertTrue(b.recording)
        assertTrue(app.allTexts().any { "● RECORDING · led 1 more" in it })
        // A second press on a lands within 3 s of the app's press on b. It is taken as an echo and
        // b is not pressed back to stop.
        a.pressRec(); idle(200)   // within 3 s of the app's press on b: an echo is not followed
        assertTrue(b.recording)

        app.view("SYNC CAMERA REC BUTTONS: ON").performClick()
        // After the follow toggle is flipped, a's own press is not passed on. b keeps recording
        // only from the earlier follow press.
        idle(3100); a.pressRec(); idle(200)
        assertTrue(a.recording && b.recording)
        b.pressRec(); idle(200)
        // b's only writes are the single follow press and its release; the app never wrote to a at
        // all.
        assertEquals(listOf(press, release), b.written)
        assertTrue(a.written.isEmpty())
    }

    @Test fun aRefusedWriteAndALostLinkAreShownAndTheLinkComesBack() {
        val cam = BleCamera("ILCE-7M4", "00:11:22:33:44:01").bonded()
        val app = launch(); idle()
        cam.refusing = true
        app.view("REC ALL").performClick(); idle()
        // A write refused by the camera shows its status code together with a hint about the
        // camera setting.
        assertTrue(app.allTexts().any { "REFUSED 0x03: turn Bluetooth Rmt Ctrl On" in it })

        // After the link drops, reconnection is retried exactly 2000 ms later: not at 1999 ms, and
        // done by 2000 ms.
        cam.dropLink(); idle()
        assertTrue(app.allTexts().any { "BT LOST, reconnecting" in it })
        idle(1999); assertFalse(app.allTexts().any { "BT READY" in it && "ILCE-7M4" in it })
        idle(1); assertTrue(app.allTexts().any { "BT READY" in it && "ILCE-7M4" in it })
    }
}
