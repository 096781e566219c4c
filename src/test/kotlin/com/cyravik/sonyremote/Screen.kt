/*
 * Helpers shared by the tests: they launch TcJamActivity, move the main looper's clock, and find
 * views by their text. Time in these tests moves only when idle or until runs the looper. until
 * also gives other threads real time to work, so tests can wait on results produced off the main
 * thread. The finders walk the whole view tree from the decor view; view and clock throw when
 * nothing matches, so a missing text fails the test at once.
 */
package com.cyravik.sonyremote

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystem

/** Test helpers: start the app as the launcher does, run its main looper, find its views. */
fun launch(intent: Intent? = null): TcJamActivity {
    val app = RuntimeEnvironment.getApplication()
    // With no frame delay, a redraw queued on the looper never moves the clock by itself.
    ShadowChoreographer.setFrameDelay(Duration.ZERO)   // frames draw at once: the clock moves only with idle()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The given intent replaces the launcher intent, so extras such as "tc" or "read" arrive as a
    // launch.
    return Robolectric.buildActivity(TcJamActivity::class.java, intent ?: launcher).setup().get()
}

/** The phone's clock as the app reads it. */
fun now() = ShadowSystem.currentTimeMillis()

/**
 * Advances the main looper's clock by ms and runs every task due by then; 0 runs only what is due
 * now.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper, 10 ms of the clock at a time, while other threads work, until [done]. */
fun until(done: () -> Boolean) {
    // 20 s of real time, not looper time, so a stuck condition ends the test instead of hanging
    // it.
    val deadline = System.nanoTime() + 20_000_000_000
    // Each round moves the looper 10 ms and sleeps 2 ms of real time, letting background threads
    // post their results.
    while (!done()) { check(System.nanoTime() < deadline) { "timed out" }; idle(10); Thread.sleep(2) }
}

/**
 * Pre-order: the view itself comes first, then each child's subtree in child order.
 */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/**
 * Only views with isShown, so hidden views and those under hidden parents are skipped.
 */
fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().filter { it.isShown }

/** Every text, hidden ones too. */
fun Activity.allTexts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

/** The shown text view whose text holds [part]. */
fun Activity.view(part: String) = texts().first { part in it.text.toString() }

/**
 * The first shown text that is exactly dd:dd:dd:dd; when the full-screen clock is open the main
 * clock comes first.
 */
val Activity.clock get() = texts().first { Regex("\\d\\d:\\d\\d:\\d\\d:\\d\\d").matches(it.text) }.text.toString()

/** The on-screen log, the last row of the main screen. */
val Activity.log: String
    get() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        .let { it as ViewGroup }.let { it.getChildAt(it.childCount - 1) as TextView }.text.toString()
