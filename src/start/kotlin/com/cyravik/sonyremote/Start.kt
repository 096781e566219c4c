/*
 * Launches the app the way a launcher would, on a phone clock set to this machine's time of day,
 * then prints the app's own log lines and saves a picture of its screen. Before launch it sets the
 * scene: a USB camera with time code and permission already granted, Bluetooth on, and one bonded
 * Bluetooth camera. The looper then runs three seconds of app time so that connections and first
 * draws can settle. Only after that are the log and screen read.
 */
package com.cyravik.sonyremote

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import stubs.BleCamera
import stubs.UsbCamera

/**
 * The start: runs the app in its host, Robolectric, as Android would launch it, then prints its log
 * and writes its screen to target/tcjam.png. Not a test: `mvn test -Dtest=Start`. A Sony camera stand-in
 * is plugged in on USB, another is in Bluetooth range.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h420dp-land")
class Start {
    @Test fun start() {
        // The phone's clock: Robolectric's, set to this machine's time of day.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()))
        // Plugged in with permission granted, so the app can reach the USB camera without a
        // permission dialog.
        UsbCamera("ILCE-7M5", timeCode = true).plugIn(permission = true)
        BleCamera.bluetoothOn()
        // Bonded before launch, so the app finds it among the adapter's bonded devices rather than
        // by scanning.
        BleCamera("ILCE-7M4", "00:11:22:33:44:01").bonded()
        val app = RuntimeEnvironment.getApplication()
        // The same intent a launcher fires, so the activity starts as it would from the home
        // screen.
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(TcJamActivity::class.java, launch).setup().get()
        // Runs three seconds of main-looper time so the Bluetooth connection and the first screen
        // updates happen before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // Only entries tagged TcJam are printed, one message per line.
        ShadowLog.getLogsForTag("TcJam").forEach { println(it.msg) }
        val decor = activity.window.decorView
        // The decor view has its size from the landscape 900×420 dp qualifier, so the bitmap
        // matches the configured screen.
        val png = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode is what makes this draw produce real pixels instead of an empty
        // bitmap.
        decor.draw(Canvas(png))
        File("target/tcjam.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/tcjam.png")
    }
}
