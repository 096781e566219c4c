/*
 * Launches the app with nothing stored and checks that the generator starts on the phone clock. It
 * also checks that refusing the Bluetooth permissions the app asks for at start is written to the
 * on-screen log.
 */
package com.cyravik.sonyremote

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsOnThePhoneClockAndLogsARefusedBluetoothPermission() {
        val app = launch()
        idle()
        assertEquals(TcJamActivity.timecode(app.gen()), app.clock)
        app.view("from the phone clock")

        val asked = shadowOf(app).lastRequestedPermission
        // The Bluetooth request uses code 7 and asks for two permissions, so both are refused.
        assertEquals(7, asked.requestCode)
        app.onRequestPermissionsResult(7, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        idle()
        assertTrue(app.log, "Bluetooth permission refused" in app.log)
    }
}
