/*
 * Drives the USB jam against UsbCamera objects that keep their property values and the operations
 * they received, checking the values they end up holding. Tests either tap the jam key or start
 * the app with an intent: a launch with "tc", or a USB attach delivered through onNewIntent. Jams
 * run off the main thread, so results are awaited with until. The checks cover timing the jam to
 * the next whole second, BCD versus binary packing, a single jam per device, the USB permission
 * flow, and cameras without time code or that stop answering.
 */
package com.cyravik.sonyremote

import android.content.Intent
import android.hardware.usb.UsbManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.UsbCamera
import stubs.UsbPermissionDialog

/** JAM over USB: TcJamActivity against the Sony camera stand-in on PTP. */
@RunWith(RobolectricTestRunner::class)
class UsbJamTest {
    private val jamKey = "PHONE TC GENERATOR > CAMERA (USB)"

    /**
     * onNewIntent is protected, so it is called by reflection, as the system would deliver an
     * intent to a running activity.
     */
    private fun TcJamActivity.deliver(i: Intent) =
        ReflectionHelpers.callInstanceMethod<Unit>(this, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, i))

    @Test fun jamKeySetsTheGeneratorTimeAtTheNextWholeSecond() {
        val cam = UsbCamera("ILCE-7M5", timeCode = true).plugIn(permission = true)
        RuntimeEnvironment.getApplication().getSharedPreferences("tcjam", 0).edit().putLong("offset", 7_777_000).apply()
        val app = launch(); idle()
        app.view(jamKey).performClick()
        // A second tap during the jam must not start another one, as the single 0x1002 count below
        // shows.
        app.view("SENDING TC TO CAMERA").performClick()   // ignored while the jam runs
        until { cam.current(0xD0D7) == 1L }   // waiting for the turn of the second
        // The next whole second of the generator. The generator is offset 7_777_000 ms, 2 h 9 min
        // 37 s, so a gen of 02:09:37.4 gives 02:09:38.
        val next = Calendar.getInstance().apply { timeInMillis = (app.gen() / 1000 + 1) * 1000 }
        // Binary packing, one byte each for hour, minute and second, with frames 0; 02:09:38 packs
        // to 0x02092600.
        val sent = (next[Calendar.HOUR_OF_DAY] shl 24) or (next[Calendar.MINUTE] shl 16) or (next[Calendar.SECOND] shl 8)
        until { "read back" in app.log }

        assertEquals(sent.toLong(), cam.current(0xD0D3))
        assertEquals(2L, cam.current(0xD0D6))
        assertTrue(app.log, "sent 0x%08x, read back 0x%08x".format(sent, sent) in app.log)
        app.view("TC SET " + TcJamActivity.timecode(next.timeInMillis).take(8))
        assertEquals(1, cam.operations.count { it == 0x1002 })
        // Once the jam is done the key returns to full opacity.
        until { app.view(jamKey).alpha == 1f }
    }

    @Test fun presetIntentJamsAtOnceInBcdOrBinary() {
        val bcd = UsbCamera("ILCE-7M4", timeCode = true).plugIn(permission = true)
        launch(Intent().putExtra("tc", "10:20:30:00").putExtra("bcd", true))
        // In BCD each decimal digit takes a nibble, so 10:20:30:00 is stored as 0x10203000.
        until { bcd.current(0xD0D3) == 0x10203000L }
        // The first camera stops answering, so the second launch can only jam the camera on port
        // 2.
        bcd.answering = false
        val binary = UsbCamera("ILCE-1", timeCode = true, port = 2).plugIn(permission = true)
        launch(Intent().putExtra("tc", "10:20:30:00"))
        // In binary, 10, 20 and 30 are 0x0A, 0x14 and 0x1E.
        until { binary.current(0xD0D3) == 0x0A141E00L }
    }

    @Test fun usbAttachJamsThePluggedCameraOnceAndTheManifestListensForIt() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage("com.cyravik.sonyremote")
        // The manifest sends a USB attach to this activity and no other.
        assertEquals(TcJamActivity::class.java.name, pm.queryIntentActivities(attach, 0).single().activityInfo.name)

        val app = launch(); idle()
        val cam = UsbCamera("ILCE-7M5", timeCode = true).plugIn(permission = true)
        app.deliver(Intent(attach).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
        // The same device attached again while its jam runs must not start a second jam.
        app.deliver(Intent(attach).putExtra(UsbManager.EXTRA_DEVICE, cam.device))   // the same device, while its jam runs
        until { "JAMMED" in app.log }
        assertEquals(1, cam.operations.count { it == 0x1002 })
    }

    @Test fun withoutPermissionTheAppAsksAndAGrantJamsWhileARefusalIsLogged() {
        val cam = UsbCamera("ILCE-7M5", timeCode = true).plugIn(permission = false)
        val app = launch(); idle()
        app.view(jamKey).performClick(); idle()
        // The permission dialog was asked for this device, with a pending intent carrying
        // ACTION_PERMISSION.
        assertEquals(TcJamActivity.ACTION_PERMISSION, org.robolectric.Shadows.shadowOf(UsbPermissionDialog.asked[cam.device.deviceName]).savedIntent.action)
        UsbPermissionDialog.answer(cam.device, granted = false)
        until { "USB permission refused" in app.log }
        // A refusal sends nothing to the camera.
        assertTrue(cam.operations.isEmpty())

        // 400 ms of looper time before the key is tapped again.
        idle(400); app.view(jamKey).performClick(); idle()
        UsbPermissionDialog.answer(cam.device, granted = true)
        until { "JAMMED" in app.log }
    }

    @Test fun aModelWithoutTimeCodeIsNotSetAndASilentCameraReleasesTheKey() {
        val old = UsbCamera("ILCE-6600", timeCode = false).plugIn(permission = true)
        val app = launch(); idle()
        app.view(jamKey).performClick()
        // A model without time code gets a notice instead of a jam, and the app suggests setting
        // the time code by hand or from the screen.
        until { "NO TIME CODE OVER USB" in app.allTexts().joinToString() }
        app.view("TC by hand / screen")
        assertTrue(0x9205 !in old.operations)

        old.answering = false
        // The key is released after the notice even though the camera has stopped answering.
        until { app.view(jamKey).alpha == 1f }
        app.view(jamKey).performClick()
        // A camera that stops answering is shown as NOT ANSWERING, the key is released again, and
        // the log says why.
        until { "NOT ANSWERING" in app.allTexts().joinToString() }
        until { app.view(jamKey).alpha == 1f }
        assertTrue(app.log, "the camera did not answer" in app.log)
    }
}
