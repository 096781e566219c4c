/*
 * Runs a 25 fps time code generator whose time is the phone clock plus a persisted offset, and
 * keeps it on screen as hours:minutes:seconds:frames. The offset is either reset to zero or
 * learned by reading a camera's displayed time code through the phone camera, locking once enough
 * readings agree. The inner Ptp class writes the generator's time to USB cameras with the SONY
 * vendor id on a worker thread, after USB permission comes back through a broadcast receiver.
 * BleRemote drives record over Bluetooth, and every status update is posted to the main handler,
 * which rebuilds the per-camera chips.
 */
package com.cyravik.sonyremote

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sin

/**
 * Time code jam: reads a camera's screen into the phone's time code generator,
 * sends the generator's time to Sony cameras over USB (PTP), and presses REC
 * on paired cameras over Bluetooth.
 */
class TcJamActivity : Activity() {
    /**
     * Main-thread handler: every view change goes through it, including those from the USB worker
     * thread and the reader and Bluetooth callbacks, and the repeating loops repost themselves on
     * it.
     */
    private val main = Handler(Looper.getMainLooper())
    private val usb by lazy { getSystemService(UsbManager::class.java) }
    /**
     * Null until startBluetooth finds both Bluetooth permissions granted, so every use is a safe
     * call and a null counts as zero ready cameras.
     */
    private var ble: BleRemote? = null
    /**
     * Preset time code from an intent's "tc" extra, colon-separated numbers; when set, Ptp.jam
     * sends it instead of the next whole second and does not wait for the second to turn. Only
     * handle assigns it.
     */
    private var preset: String? = null
    /**
     * Chooses how Ptp.jam packs each field: two decimal digits per byte when true, plain binary
     * when false; set together with the preset from the same intent.
     */
    private var bcd = false
    /**
     * Keys are USB device names; jam adds one before starting its thread and the thread's finally
     * removes it on the main thread, so the jam key stays held while the set is non-empty.
     */
    private val busy = HashSet<String>()    // cameras being written right now
    private lateinit var jamKey: TextView
    private lateinit var recKey: TextView
    /**
     * Per-name rows in the cards column, created on first use in card; the column itself is
     * hidden.
     */
    private val cardOf = HashMap<String, TextView>()
    private lateinit var phoneTc: TextView
    private lateinit var cameraTc: TextView
    internal lateinit var verdict: TextView
    private lateinit var cards: LinearLayout
    private lateinit var log: TextView
    private lateinit var clock: TextView
    private lateinit var srcFlag: TextView
    private lateinit var statusRow: LinearLayout   // source flag followed by one chip per camera
    private lateinit var readKey: TextView
    private var clapKey: TextView? = null
    private var clapping = false
    /**
     * Non-null exactly while the audio time code output runs; the LTC key creates and stops it.
     */
    private var ltc: Ltc? = null
    /**
     * Non-null while the screen reader is open; startReading is skipped while it is set, and
     * stopReading clears it.
     */
    internal var screen: ScreenReader? = null
    /**
     * Root of the reader overlay; readTick and consider stop doing anything once it is null.
     */
    private var overlay: LinearLayout? = null

    // Camera screen reading state.
    private val readings = ArrayList<Pair<Long, String>>()   // (camera time code - phone time of day, raw text)
    private var locked = false   // true once the generator is locked to the screen; then show whether it agrees
    /**
     * Already includes the half-frame shift that consider adds.
     */
    private var lastCand = 0L    // the latest camera offset
    private var lastWall = 0L    // when it was read; 0 until the first reading
    /**
     * Stored settings, so the generator offset and the clap and follow switches survive restarts.
     */
    private val prefs by lazy { getSharedPreferences("tcjam", MODE_PRIVATE) }
    /**
     * Generator offset in milliseconds; 0 means the generator follows the phone clock, and the
     * source label is chosen on that test alone.
     */
    private val offsetMs: Long
        get() = prefs.getLong("offset", 0)

    /**
     * Persists the offset and relabels the source flag on the main thread; drawStatus runs again
     * because it rebuilds the row the flag sits in. Only the prefs write happens on the calling
     * thread.
     */
    private fun setOffset(ms: Long) {
        prefs.edit().putLong("offset", ms).apply()
        main.post {
            srcFlag.text = if (ms != 0L)
                "PHONE TC GENERATOR \u00b7 25P \u00b7 from a camera screen"
                else "PHONE TC GENERATOR \u00b7 25P \u00b7 from the phone clock"
            drawStatus()
        }
    }

    // play a clap after REC starts
    private var clapOn: Boolean
        get() = prefs.getBoolean("clap", true)
        set(v) { prefs.edit().putBoolean("clap", v).apply() }

    /**
     * Builds the whole screen in code, then starts Bluetooth, the clock loop and the USB
     * permission receiver, and last handles the launching intent. The receiver is registered
     * before handle because handle may request USB permission, and that answer arrives as a
     * broadcast.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val amber = Color.rgb(255, 176, 32)
        clock = digitsView(amber)

        val flags = LinearLayout(this).also {
            it.gravity = android.view.Gravity.CENTER
            it.setBaselineAligned(false)
        }
        // Child 0 of statusRow; drawStatus keeps it and only replaces the chips after it.
        srcFlag = flagView(amber, if (offsetMs == 0L) "PHONE TC GENERATOR \u00b7 25P \u00b7 from the phone clock"
                            else "PHONE TC GENERATOR \u00b7 25P \u00b7 from a camera screen", true).apply {
            flags.addView(this, LinearLayout.LayoutParams(-2, -1).apply { setMargins(6, 0, 6, 0) })
            gravity = android.view.Gravity.CENTER
        }
        statusRow = flags

        val units = TextView(this).apply {
            text = "HR      MIN      SEC      FRM"; textSize = 12f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.rgb(138, 96, 16))
            typeface = Typeface.MONOSPACE
            letterSpacing = 0.2f
        }

        cards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        jamKey = TextView(this).apply {
            text = "PHONE TC GENERATOR > CAMERA (USB)"; maxLines = 1
            setAutoSizeTextTypeUniformWithConfiguration(10, 24, 1, 2)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 26, 0, 26); setTextColor(Color.BLACK)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            background = GradientDrawable().apply { setColor(amber); cornerRadius = 14f }
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            // Pressing holds the key, then handle(null) counts as a forced jam of every connected
            // camera. jam adds to busy synchronously, so if busy is still empty afterwards nothing
            // started (no camera, or permission still pending) and the key is released after 400
            // ms; otherwise the last finishing jam releases it.
            setOnClickListener {
                if (busy.isEmpty()) {
                    held(this, true, "SENDING TC TO CAMERA\u2026")
                    handle(null)
                    if (busy.isEmpty()) main.postDelayed({ held(this, false) }, 400)
                }
            }
        }

        recKey = TextView(this).apply {
            text = recLabel(false); textSize = 16f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 30, 0, 30); setTextColor(Color.WHITE)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            setPadding(0, 26, 0, 26)
            background = GradientDrawable().apply {
                setColor(Color.rgb(34, 34, 38)); cornerRadius = 14f; setStroke(3, Color.rgb(255, 59, 59))
            }
            setOnClickListener {
                // Zero ready cameras shows a hint and asks BleRemote to start again instead of
                // sending REC.
                val n = ble?.ready ?: 0
                if (n == 0) {
                    say("Bluetooth: no camera ready yet (Network \u2192 Bluetooth \u2192 Bluetooth Rmt Ctrl: On, then pair)")
                    ble?.start()   // try again
                } else {
                    // Read before record() so the clap follows only a press made while no camera
                    // was recording.
                    val starting = ble?.anyRecording != true
                    ble?.record()
                    say("REC pressed on $n camera(s) over Bluetooth")
                    if (starting && clapOn) main.postDelayed({ clap() }, 2000)   // let every camera roll first
                }
            }
        }

        log = TextView(this).apply {
            setTextColor(getColor(R.color.quiet)); textSize = 12f
            typeface = Typeface.MONOSPACE
        }

        // Read a camera's time code from its own screen.
        readKey = keyView(amber, "CAMERA SCREEN TC \u2192 PHONE TC GENERATOR (phone camera reads it)") { if (screen == null) startReading() }
        val keyRow = LinearLayout(this).also { it.setBaselineAligned(false) }

        keyRow.addView(readKey, LinearLayout.LayoutParams(0, -1, 2f).apply { setMargins(0, 0, 10, 0) })

        // Back to following the phone's clock instead of a camera's screen.
        keyRow.addView(keyView(amber, clockLabel()) { setOffset(0); say("generator back to the phone's clock") },
            LinearLayout.LayoutParams(0, -1, 1.2f).apply { setMargins(0, 0, 10, 0) })

        // toggle: clap after REC
        val clapToggle = keyView(amber, clapLabel(clapOn)) {}.also { v ->
            v.setOnClickListener { clapOn = !clapOn; v.text = clapLabel(clapOn) }
        }
        keyRow.addView(clapToggle, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(0, 0, 10, 0) })

        // follow: REC on one camera starts them all
        keyRow.addView(keyView(amber, if (prefs.getBoolean("follow", true)) "\uD83D\uDCF7\uD83D\uDD17\uD83D\uDCF7 SYNC CAMERA REC BUTTONS: ON" else "\uD83D\uDCF7\uD83D\uDD17\uD83D\uDCF7 SYNC CAMERA REC BUTTONS: OFF") {}.also { v ->
            v.setOnClickListener {
                // Flips the stored follow switch and hands it to BleRemote at once; startBluetooth
                // reads the same key when it creates BleRemote.
                val on = !prefs.getBoolean("follow", true)
                prefs.edit().putBoolean("follow", on).apply()
                ble?.follow = on
                v.text = red(if (on) "\uD83D\uDCF7\uD83D\uDD17\uD83D\uDCF7 SYNC CAMERA REC BUTTONS: ON" else "\uD83D\uDCF7\uD83D\uDD17\uD83D\uDCF7 SYNC CAMERA REC BUTTONS: OFF")
                say(if (on) "FOLLOW: REC on one camera starts them all" else "FOLLOW off")
            }
        }, LinearLayout.LayoutParams(0, -1, 1.1f).apply { setMargins(0, 0, 10, 0) })

        // audio time code (LTC) on the phone's output
        keyRow.addView(keyView(amber, if (ltc != null) "\uD83D\uDD0A AUDIO TC (LTC) OUT: ON" else "\uD83D\uDD0A AUDIO TC (LTC) OUT: OFF") {}.also { v ->
            v.setOnClickListener {
                // Ltc gets a generator function built on this activity; the label is rebuilt from
                // whether ltc is null after each toggle. At creation the label always reads OFF
                // because ltc is still null in onCreate.
                if (ltc == null) { ltc = Ltc(TcJamGenFunction(this@TcJamActivity)).also { it.start() }
                    say("LTC: 25 fps audio time code on the phone's output") }
                else { ltc?.stop(); ltc = null; say("LTC off") }
                v.text = if (ltc != null) "\uD83D\uDD0A AUDIO TC (LTC) OUT: ON" else "\uD83D\uDD0A AUDIO TC (LTC) OUT: OFF"
            }
        }, LinearLayout.LayoutParams(0, -1, 1.1f).apply { setMargins(0, 0, 10, 0) })

        keyRow.addView(keyView(amber, "HELP") { help() }, LinearLayout.LayoutParams(0, -1, 0.8f))

        // Portrait gives the clock panel 260 px of height, landscape 200.
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val stage = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(Color.BLACK) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
            setPadding(32, 48, 32, 32)
        }
        root.addView(flags)
        // Both the whole panel and the corner icon open the full-screen time code.
        root.addView(FrameLayout(this).apply {
            setPadding(24, 8, 24, 8)
            background = GradientDrawable().apply {
                setColor(Color.rgb(10, 7, 2)); cornerRadius = 18f; setStroke(3, Color.rgb(0x3A, 0x2A, 0x10))
            }
            addView(clock, FrameLayout.LayoutParams(-1, -1))
            // opens the full-screen time code
            addView(TextView(this@TcJamActivity).apply {
                text = "\u26F6"; textSize = 26f; setTextColor(amber)
                setPadding(18, 0, 18, 0); gravity = android.view.Gravity.CENTER
                setOnClickListener { fullScreenTc() }
            }, FrameLayout.LayoutParams(-2, -1, android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL))
            setOnClickListener { fullScreenTc() }
        }, LinearLayout.LayoutParams(-1, if (portrait) 260 else 200).apply { setMargins(0, 16, 0, 6) })
        root.addView(units)
        root.addView(cards, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 16, 0, 0) })
        cards.visibility = View.GONE   // hidden; the status chips show the cameras

        root.addView(LinearLayout(this).apply {
            setBaselineAligned(false)
            addView(recKey, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(0, 0, 10, 0) })
            addView(jamKey, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(0, 0, 10, 0) })
            addView(TextView(this@TcJamActivity).apply {
                clapKey = this
                text = "CLAP NOW"; textSize = 16f; gravity = android.view.Gravity.CENTER
                setPadding(0, 26, 0, 26); setTextColor(Color.BLACK)
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 14f }
                setOnClickListener { if (!clapping) clap() }
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }, LinearLayout.LayoutParams(-1, -2))
        root.addView(keyRow, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 14, 0, 0) })
        root.addView(log, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 16, 0, 0) })
        stage.addView(root)
        setContentView(stage)

        // Keep the content clear of the system bars and the cutout, with a 16 dp margin.
        val decor = findViewById<ViewGroup>(android.R.id.content)
        // On every inset dispatch, each child of the content view is padded by the bars and cutout
        // plus the margin, and the same rectangle is kept in safe for overlays built later, which
        // pad themselves from it.
        decor.setOnApplyWindowInsetsListener { v, insets ->
            val sb = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            // 16 dp in pixels, e.g. 48 px at a density of 3.0.
            val m = (16 * resources.displayMetrics.density).toInt()
            val s = Rect(sb.left + m, sb.top + m, sb.right + m, sb.bottom + m)
            safe = s
            (v as ViewGroup).let { d -> for (i in 0 until d.childCount) d.getChildAt(i).setPadding(s.left, s.top, s.right, s.bottom) }
            insets
        }

        startBluetooth()

        // keyView already calls dip for its own keys; these three are built without it.
        listOf(recKey, jamKey).forEach(::dip)   // press feedback
        clapKey?.let(::dip)
        // Starts the 20 ms repost loop, which runs until onDestroy clears the handler.
        tick()   // live generator clock
        // The PendingIntent in handle names this package, which lets its broadcast reach a
        // receiver registered as not exported.
        registerReceiver(permission, IntentFilter(ACTION_PERMISSION), RECEIVER_NOT_EXPORTED)
        // A launch by a USB attach intent counts as forced, so a camera plugged in before the app
        // opened is jammed at once.
        handle(intent)
    }

    /**
     * Text shrinks between 12 and 400 sp in 1 sp steps, so one line of digits fills the panel.
     */
    private fun digitsView(amber: Int) = TextView(this).apply {
        setTextColor(amber); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        gravity = android.view.Gravity.CENTER; maxLines = 1; includeFontPadding = false
        setAutoSizeTextTypeUniformWithConfiguration(12, 400, 1, 2)
    }
    /**
     * on gives a filled badge with black text, off an outlined amber one.
     */
    private fun flagView(amber: Int, t: String, on: Boolean) = TextView(this).apply {
        text = t; textSize = 13f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        setPadding(14, 4, 14, 4)
        setTextColor(if (on) Color.BLACK else amber)
        background = GradientDrawable().apply {
            cornerRadius = 6f
            if (on) setColor(amber) else setStroke(2, amber)
        }
    }
    /**
     * Labels pass through red so any whole word REC turns red, and every key gets press feedback.
     */
    private fun keyView(amber: Int, t: CharSequence, click: () -> Unit) = TextView(this).apply {
        text = red(t); textSize = 13f; gravity = android.view.Gravity.CENTER
        setPadding(8, 18, 8, 18); setTextColor(amber)
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        background = GradientDrawable().apply { setStroke(3, amber); cornerRadius = 14f }
        setOnClickListener { click() }
        dip(this)
    }
    /**
     * Merged state for one camera across both links: rec and bt change only on Bluetooth updates,
     * usb and tc only on USB ones.
     */
    private class Cam(val model: String) { var rec = false; var bt = ""; var usb = ""; var tc = "" }
    /**
     * Keyed by the name without its " BT" suffix, so both links of a camera with the same product
     * name share one chip; insertion order sets chip order.
     */
    private val cams = LinkedHashMap<String, Cam>()   // one chip per camera

    /**
     * Routes one status line to feed, which updates the chips, and to the hidden card column. Both
     * posts run on the main thread in order, so any thread may call it. Returns whether the first
     * post was queued.
     */
    private fun card(name: String, state: String, color: Int): Boolean {
        val posted = main.post { feed(name, state) }
        main.post {
            val v = cardOf.getOrPut(name) {
                TextView(this).apply {
                    textSize = 16f
                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                    setPadding(24, 18, 24, 18)
                    background = GradientDrawable().apply { setColor(Color.rgb(20, 26, 33)); cornerRadius = 12f }
                    cards.addView(this, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, 10) })
                }
            }
            v.text = "\u25CF  " + name.padEnd(10) + " " + state
            v.setTextColor(color)
        }
        return posted
    }
    /**
     * Maps a model string to a shorter display name; unknown models come back unchanged except for
     * the removed " BT" suffix and trimmed spaces.
     */
    private fun commercial(m: String): String = when (m.removeSuffix(" BT").trim()) {
        "ILCE-1" -> "α1"; "ILCE-7C" -> "α7C"; "ILCE-1M2" -> "α1 II"
        "ILCE-7CR" -> "α7CR"; "ILCE-7M3" -> "α7 III"; "ILCE-7M4" -> "α7 IV"
        "ILCE-7M5" -> "α7 V"; "ILCE-9M3" -> "α9 III"; "ILME-FX3" -> "FX3"
        "ILCE-6100" -> "α6100"; "ILCE-6400" -> "α6400"; "ILCE-6600" -> "α6600"
        "ILCE-6700" -> "α6700"; "ILCE-7CM2" -> "α7C II"; "ILCE-7RM4" -> "α7R IV"
        "ILCE-7RM5" -> "α7R V"; "ILCE-7SM3" -> "α7S III"; "ILME-FX30" -> "FX30"
        else -> m.removeSuffix(" BT").trim()
    }
    /**
     * The " BT" suffix decides the link: Bluetooth states set the recording flag and link text,
     * USB states mark the USB link and may update the time code. Example: "JAMMED  10:20:30:00"
     * gives tc "TC SET 10:20:30", since take(8) keeps hours to seconds; states like CONNECTED or
     * NOT ANSWERING leave tc as it was.
     */
    private fun feed(name: String, state: String) {
        if (name == "GENERATOR") { drawStatus(); return }    // the phone is not a camera, no chip
        val c = cams.getOrPut(name.removeSuffix(" BT")) { Cam(name.removeSuffix(" BT")) }
        if (name.endsWith(" BT")) {
            c.rec = state.contains("RECORDING")
            c.bt = when {
                state.contains("RECORDING") || state.contains("READY") -> "BT"
                state.contains("PAIRING") -> "BT pairing"
                else -> "BT …"
            }
        } else {
            c.usb = "USB"
            c.tc = when {
                state.startsWith("JAMMED") -> "TC SET " + state.removePrefix("JAMMED").trim().take(8)
                state.contains("NO TIME CODE") -> "TC by hand / screen"
                else -> c.tc
            }
        }
        drawStatus()
    }
    /**
     * Rebuilds every chip from cams on each call rather than updating them, so the row always
     * matches the map; returns early if called before onCreate built the row.
     */
    private fun drawStatus() {
        if (!::statusRow.isInitialized) return
        while (statusRow.childCount > 1) statusRow.removeViewAt(1)
        cams.values.forEach { c ->
            val col = when {
                c.rec -> Color.rgb(0xEF, 0x44, 0x44)                         // recording
                c.tc.startsWith("TC SET") -> Color.rgb(0x22, 0xC5, 0x5E)     // time code set
                else -> Color.rgb(0xFF, 0xB0, 0x20)                          // on, not set yet
            }
            // Only links that reported appear, e.g. "BT · USB", or just "USB" for a camera seen
            // only on USB.
            val links = listOf(c.bt, c.usb).filter { it.isNotEmpty() }.joinToString(" \u00B7 ")
            statusRow.addView(TextView(this).apply {
                text = red("\uD83D\uDCF7 " + commercial(c.model) + "  " + (if (c.rec) "\u25CF REC" else "STBY") + "\n" + (if (c.tc.isEmpty()) "TC not set" else c.tc) + "  \u00B7  " + links)
                textSize = 12f
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                setTextColor(col); setPadding(14, 6, 14, 6)
                background = GradientDrawable().apply {
                    cornerRadius = 6f; setStroke(3, col)
                    setColor(if (c.rec) Color.rgb(0x3A, 0x0B, 0x0B) else Color.BLACK)
                }
            }, LinearLayout.LayoutParams(-2, -1).apply { setMargins(6, 0, 6, 0) })
        }
    }

    /**
     * A new USB attach while the activity is alive arrives here and is handled like the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * Without both permissions it requests them with code 7 and returns;
     * onRequestPermissionsResult calls it again once all are granted.
     */
    private fun startBluetooth() {
        val need = arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        if (need.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            requestPermissions(need, 7)
            return
        }
        // The callback gives a name, a status and a nullable recording flag: a non-null flag is
        // logged as a confirmation, the status becomes a " BT" card, and the REC label is rebuilt
        // from whether any camera records.
        ble = BleRemote(this) { name, status, rec ->
            rec?.let { say("$name: " + if (it) "camera confirms RECORDING" else "camera confirms STOPPED") }
            card("$name BT", status, if (rec == true) Color.rgb(0xEF, 0x44, 0x44) else Color.rgb(0x5B, 0xA8, 0xF5))
            main.post {
                recKey.text = recLabel(ble?.anyRecording == true)
            }
        }.also {
            it.follow = prefs.getBoolean("follow", true)
            it.start()
        }
        say("Bluetooth: looking for Sony cameras (Bluetooth Rmt Ctrl On)")
    }
    /**
     * Code 8 is the camera request from startReading; every other code is treated as the Bluetooth
     * request.
     */
    override fun onRequestPermissionsResult(code: Int, p: Array<String>, r: IntArray) {
        if (code == 8) { if (r.firstOrNull() == PackageManager.PERMISSION_GRANTED) startReading() else say("camera permission refused"); return }
        if (r.isNotEmpty() && r.all { it == PackageManager.PERMISSION_GRANTED }) startBluetooth()
        else say("Bluetooth permission refused: REC over Bluetooth is off")
    }
    /**
     * Answer to the USB permission request: a grant starts jam for the device in the extra; a
     * broadcast without a device is ignored.
     */
    private val permission = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
            if (i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) jam(d)
            else say("${d.productName}: USB permission refused")
        }
    }

    /**
     * Generator time in epoch milliseconds; the offset is read on each call, so a new offset takes
     * effect at once for the clock, the reader and the USB jam.
     */
    internal fun gen() = System.currentTimeMillis() + offsetMs
    // The button says what it does
    private fun recLabel(rec: Boolean) = android.text.SpannableString(red(if (rec) "\u25CF  REC \u00B7 tap to STOP ALL" else "\u25CF  REC ALL")).also {
        // When recording, the leading dot is coloured too; red has already coloured the word REC.
        if (rec) it.setSpan(android.text.style.ForegroundColorSpan(Color.rgb(0xFF, 0x3B, 0x3B)), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    private fun clapLabel(on: Boolean) = red("\uD83C\uDFAC CLAP AFTER REC: " + if (on) "ON" else "OFF")
    /**
     * The \b boundaries colour only REC as a whole word, so RECORDING stays uncoloured.
     */
    private fun red(t: CharSequence): CharSequence {
        val s = android.text.SpannableString(t)
        Regex("\\bREC\\b").findAll(t).forEach {
            s.setSpan(android.text.style.ForegroundColorSpan(Color.rgb(0xFF, 0x3B, 0x3B)), it.range.first, it.range.last + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return s
    }

    /**
     * The 88:88 block is fixed text, not a live time.
     */
    private fun clockLabel(): CharSequence {
        val s = android.text.SpannableString("\uD83D\uDD52 \u2192 88:88\nPHONE CLOCK \u2192 PHONE TC GENERATOR")
        // highlight the 88:88 as one block
        val i = s.indexOf("88:88")
        // The size span starts at 0, so the icon and the arrow grow along with the highlighted
        // block.
        s.setSpan(android.text.style.BackgroundColorSpan(Color.rgb(0xFF, 0xB0, 0x20)), i, i + 5, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(android.text.style.ForegroundColorSpan(Color.BLACK), i, i + 5, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(android.text.style.TypefaceSpan("monospace"), i, i + 5, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(android.text.style.RelativeSizeSpan(1.30f), 0, i + 5, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }

    // Slate: four beeps, the torch blinks with them, then a white CLAP frame.
    private fun clap() {
        // Marks the clap as running for 2.8 s, covering the last beep at 2.4 s plus its 0.3 s;
        // CLAP NOW ignores taps while the flag is set.
        clapping = true
        clapKey?.let { held(it, true, "CLAPPING\u2026") }
        main.postDelayed({ clapping = false; clapKey?.let { held(it, false) } }, 2800)
        // Three seconds of 16-bit mono at 48 kHz, 144000 samples; the last beep ends at 2.7 s,
        // sample 129600, so every write stays in range.
        val rate = 48000; val pcm = ShortArray(rate * 3)
        // Writes one tone starting at `at` seconds for `len` seconds, e.g. 0.3 s is 14400 samples.
        fun beep(at: Double, hz: List<Double>, len: Double) {
            val s = (rate * at).toInt(); val n = (rate * len).toInt()
            for (i in 0 until n) {
                // Linear fade in and out over 96 samples, 2 ms at 48 kHz, so the tone starts and
                // stops without a click.
                val env = minOf(1.0, minOf(i / 96.0, (n - i) / 96.0))
                // Averaging the sines keeps the mix within ±1, so at 0.8 scale the peak is about
                // 26214 and fits a Short.
                val v = hz.sumOf { sin(2 * Math.PI * it * i / rate) } / hz.size
                pcm[s + i] = (v * 0.8 * env * 32767).toInt().toShort()
            }
        }
        // Beeps start 0.8 s apart: 1, 2 and 3 kHz, then all three together at 2.4 s.
        beep(0.0, listOf(1000.0), 0.3); beep(0.8, listOf(2000.0), 0.3)
        beep(1.6, listOf(3000.0), 0.3); beep(2.4, listOf(1000.0, 2000.0, 3000.0), 0.3)
        (AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size * 2).build())
            .also { it.write(pcm, 0, pcm.size); it.play(); main.postDelayed({ it.release() }, 3500) }

        // The first camera with a flash unit serves as the torch; with none, the blinks are
        // skipped.
        val cm = getSystemService(CameraManager::class.java)
        val torch = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
        // Each blink lasts 40 ms and starts with a beep; runCatching swallows torch errors.
        if (torch != null) for (t in longArrayOf(0, 800, 1600, 2400)) {
            main.postDelayed({ runCatching { cm.setTorchMode(torch, true) } }, t)
            main.postDelayed({ runCatching { cm.setTorchMode(torch, false) } }, t + 40)
        }
        say("CLAP: 1, 2, 3 kHz, then the three together")
        // The white frame appears with the fourth beep.
        main.postDelayed({ flash() }, 2400)
    }

    /**
     * Covers the content with a white frame showing CLAP and the generator time for 500 ms, padded
     * by safe; the log line reads the time again a moment later.
     */
    private fun flash() {
        val root = findViewById<ViewGroup>(android.R.id.content)
        val flash = TextView(this).apply {
            setBackgroundColor(Color.WHITE); setTextColor(Color.BLACK)
            gravity = android.view.Gravity.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textSize = 56f
            text = "CLAP\n" + timecode(gen())
            setPadding(safe.left, safe.top, safe.right, safe.bottom)
        }
        root.addView(flash, ViewGroup.LayoutParams(-1, -1))
        say("CLAP at " + timecode(gen()))
        main.postDelayed({ root.removeView(flash) }, 500)
    }

    // Padding that keeps overlays clear of the system bars; updated from the window insets.
    private var safe = Rect(48, 96, 48, 96)

    // Big generator clock that follows whatever time code the generator holds.
    private fun fullScreenTc() {
        // Adds a black overlay that a tap removes; removal is also what ends its refresh loop.
        val root = findViewById<ViewGroup>(android.R.id.content)
        val tv = TextView(this).apply {
            setTextColor(Color.WHITE); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER; maxLines = 1
            setAutoSizeTextTypeUniformWithConfiguration(20, 600, 2, 2)
        }
        // padded clear of the system bars
        val row = FrameLayout(this).apply { setBackgroundColor(Color.BLACK)
            setPadding(safe.left, safe.top, safe.right, safe.bottom)
            addView(tv, FrameLayout.LayoutParams(-1, -1)) }
        row.setOnClickListener { root.removeView(row) }
        root.addView(row, ViewGroup.LayoutParams(-1, -1))
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Reposts itself every 10 ms, four times per 40 ms frame, and returns once the overlay has
        // no parent.
        fun run() {
            if (row.parent == null) return
            tv.text = timecode(gen()); main.postDelayed(::run, 10)
        }
        run()
    }

    // Read one camera's time code from its screen with the phone's own camera.
    private fun startReading() {
        // Without camera permission it requests it with code 8 and returns; the result handler
        // calls it again on a grant.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 8); return
        }
        // Each opening starts blank: no readings, not locked, and no camera line until the first
        // reading.
        readings.clear(); locked = false; lastWall = 0L
        val amber = Color.rgb(0xFF, 0xB0, 0x20)
        val view = TextureView(this)
        cameraTc = bigTc("CAMERA  --:--:--:--", Color.WHITE)
        phoneTc = bigTc("PHONE   " + timecode(gen()), amber)
        verdict = TextView(this).apply {
            text = "drag the box onto ONE camera's time code"; textSize = 16f; gravity = android.view.Gravity.CENTER
            setTextColor(Color.rgb(0xF2, 0xDD, 0xB4)); typeface = Typeface.MONOSPACE
        }
        val close = TextView(this).apply {
            text = "CLOSE"; textSize = 18f; gravity = android.view.Gravity.CENTER
            setPadding(0, 24, 0, 24); setTextColor(Color.BLACK)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            background = GradientDrawable().apply { setColor(amber); cornerRadius = 14f }
            setOnClickListener { stopReading("reader closed") }
        }
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
            setPadding(safe.left, safe.top, safe.right, safe.bottom)
        }
        // AspectFrame gets 9:16 in portrait and 16:9 in landscape; its first child is the camera
        // image, its second the reading box.
        val finder = AspectFrame(this).apply {
            aspect = if (portrait) 9.0 / 16.0 else 16.0 / 9.0
            addView(view, FrameLayout.LayoutParams(-1, -1))
            // the box marks where the time code is read
            addView(View(this@TcJamActivity).apply {
                background = GradientDrawable().apply {
                    setStroke(5, amber); cornerRadius = 10f
                }
            }, FrameLayout.LayoutParams(-1, -1))
        }
        root.addView(
            FrameLayout(this).apply {
                addView(finder, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
            },
            LinearLayout.LayoutParams(-1, 0, 1f)   // fills the space the fixed rows leave
        )
        // Runs after layout so the finder has a size; the box becomes 45% by 22% of it, e.g. 720
        // by 198 px in a 1600 by 900 frame.
        finder.post {
            // Index 1 is the box added after the TextureView.
            val box = finder.getChildAt(1)
            (box.layoutParams as FrameLayout.LayoutParams).apply {
                width = (finder.width * 0.45).toInt(); height = (finder.height * 0.22).toInt()
                gravity = android.view.Gravity.CENTER; box.layoutParams = this
            }
            // pinch zooms the camera image
            val pinch = ScaleGestureDetector(this, object : PinchZoomListener(this) {
                // A zoom changes what the box covers, so earlier readings are dropped.
                override fun onScaleEnd(g: ScaleGestureDetector) { readings.clear() }
            })
            // State for one gesture: whether it pans, and the last finger position used for pan
            // deltas.
            var panning = false; var lx = 0f; var ly = 0f
            finder.setOnTouchListener { _, e ->
                pinch.onTouchEvent(e)
                // Two fingers belong to the pinch; consuming them keeps them from dragging or
                // panning.
                if (e.pointerCount > 1 || pinch.isInProgress) return@setOnTouchListener true
                // touch DOWN on the box means DRAG the box; anywhere else PANS the image
                if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                    val r = Rect(); box.getHitRect(r)
                    // Decided once per gesture on DOWN, from the box's hit rectangle, which
                    // includes its translation.
                    panning = !r.contains(e.x.toInt(), e.y.toInt())
                    lx = e.x; ly = e.y
                }
                if (panning) {
                    // Pans by the finger's movement since the last event, passed with the finder's
                    // size.
                    if (e.actionMasked == MotionEvent.ACTION_MOVE) screen?.pan(e.x - lx, e.y - ly, finder.width, finder.height)
                    lx = e.x; ly = e.y
                    if (e.actionMasked == MotionEvent.ACTION_UP) readings.clear()   // drop readings from the old view
                    return@setOnTouchListener true
                }
                // box centre follows the finger, clamped inside the frame
                val cx = e.x.coerceIn(box.width / 2f, finder.width - box.width / 2f)
                // Clamping keeps the whole box inside the finder: its centre stays at least half a
                // box from each edge.
                val cy = e.y.coerceIn(box.height / 2f, finder.height - box.height / 2f)
                box.translationX = cx - finder.width / 2f; box.translationY = cy - finder.height / 2f
                // tell the reader where to look
                screen?.targetX = (cx / finder.width).toDouble()
                // The target is the box centre as a fraction of the finder, 0.5 by 0.5 at the
                // centre.
                screen?.targetY = (cy / finder.height).toDouble()
                if (e.actionMasked != MotionEvent.ACTION_UP) return@setOnTouchListener true
                // Readings are cleared only when the finger lifts, so readings keep arriving into
                // the old set during a drag.
                readings.clear(); verdict.text = "box moved: reading here"
                true
            }
        }
        root.addView(cameraTc, LinearLayout.LayoutParams(-1, 150).apply { setMargins(0, 16, 0, 0) })
        root.addView(phoneTc, LinearLayout.LayoutParams(-1, 150))
        root.addView(verdict, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 8, 0, 12) })
        root.addView(close)
        overlay = root
        findViewById<ViewGroup>(android.R.id.content).addView(root, ViewGroup.LayoutParams(-1, -1))
        say("reading: point the phone at the camera's screen, time code showing")
        // The reader reports a time code, treated as milliseconds since midnight, the wall time of
        // its frame and the raw text; consider runs on the main thread because it touches views.
        screen = ScreenReader(this, view, FPS) { gotMs, wallMs, raw ->
            val wc = Calendar.getInstance().apply { timeInMillis = wallMs }
            // diff is that time code minus the frame's local time of day in ms, using the frame's
            // wall time rather than the callback's.
            var d = gotMs - ((wc.get(Calendar.HOUR_OF_DAY) * 3600L + wc.get(Calendar.MINUTE) * 60L + wc.get(Calendar.SECOND)) * 1000 + wc.get(Calendar.MILLISECOND))
            // Folds the difference into ±12 h so a reading across midnight stays small: camera
            // 23:59:59.000 (86399000) against phone 00:00:01.000 (1000) gives 86398000, minus
            // 86400000 is -2000.
            if (d > 43200000) d -= 86400000 else if (d < -43200000) d += 86400000
            main.post { consider(d, raw) }
        }.also { it.start() }
        readTick()
    }

    private fun bigTc(label: String, c: Int) = TextView(this).apply {
        text = label; setTextColor(c); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        gravity = android.view.Gravity.CENTER; maxLines = 1
        setAutoSizeTextTypeUniformWithConfiguration(12, 200, 1, 2)
    }
    // Camera and phone time codes side by side, redrawn every 20 ms while the reader is open.
    private fun readTick() {
        // Ends itself when the overlay is gone; the camera line extrapolates the last offset from
        // now, so it keeps counting between readings.
        if (overlay == null) return
        phoneTc.text = "PHONE   " + timecode(gen())
        if (lastWall > 0) cameraTc.text = "CAMERA  " + timecode(System.currentTimeMillis() + lastCand)
        main.postDelayed(::readTick, 20)
    }

    // diff = camera time code minus the phone's time of day, in ms. Locks the
    // generator once 12 readings agree and show at least 3 different texts.
    private fun consider(diff: Long, raw: String) {
        // Readings that arrive after the overlay closed are dropped.
        if (overlay == null) return
        // A shown frame may be anywhere in its 40 ms, so half a frame, 20 ms, is added to the
        // displayed camera offset.
        lastCand = diff + 20; lastWall = System.currentTimeMillis()
        // 40 ms at 25 fps.
        val fr = 1000L / FPS
        val good = Color.rgb(0x22, 0xC5, 0x5E); val bad = Color.rgb(0xEF, 0x44, 0x44)
        if (locked) {
            // already locked: do not relock, show whether the camera still agrees
            val dev = (diff + fr / 2 - offsetMs).toDouble() / fr
            // Within one frame either way counts as in sync.
            val ok = abs(dev) <= 1.0
            phoneTc.setTextColor(if (ok) good else bad)
            verdict.text = if (ok) "IN SYNC  \u00B7  %+.1f frame".format(dev)
                else "DRIFTED  %+.1f frames  \u00B7  READ again".format(dev)
            verdict.setTextColor(if (ok) good else bad)
            return
        }
        readings.add(diff to raw)
        // Keep the cluster around the median, a stray misread must not skew it.
        val mid = readings.map { it.first }.sorted()[readings.size / 2]
        // For an even count the median is the upper middle value; readings under 3 frames, 120 ms,
        // from it count as agreeing.
        val agree = readings.filter { abs(it.first - mid) < fr * 3 }   // within 3 frames of the median
        // the window every agreeing reading allows: [latest reading, earliest reading + 1 frame]
        val windowStart = agree.maxOf { it.first }
        // A reading of a frame puts the true offset between it and one frame later, so all
        // agreeing readings allow the largest up to the smallest plus 40. Example: 1000 and 1030
        // give [1030, 1040] and an offset of 1035.
        val windowEnd = agree.minOf { it.first } + fr
        verdict.text = "reading\u2026  ${agree.size} of ${readings.size} agree"
        // at least 3 distinct texts, so a frozen frame cannot lock
        val values = agree.map { it.second }.distinct()
        // Locking needs at least 12 agreeing readings and at least 3 distinct texts among them.
        if (agree.size >= 12 && values.size >= 3) {
            // centre of the window, or the median plus half a frame when the window is empty
            val off = if (windowStart <= windowEnd) (windowStart + windowEnd) / 2
                      else fr / 2 + mid
            // setOffset persists the offset, so the generator keeps it after the reader closes or
            // the app restarts.
            setOffset(off)
            locked = true
            phoneTc.setTextColor(good)
            verdict.text = "LOCKED  \u00B7  the phone runs with the camera"
            verdict.setTextColor(good)
            say("JAMMED FROM SCREEN: offset $off ms, window ${if (windowStart <= windowEnd) windowEnd - windowStart else -1L} ms, ${agree.size} readings")
            // The GENERATOR name makes feed redraw the chips without adding one for the phone.
            card("GENERATOR", "JAMMED FROM SCREEN", good)
        } else if (readings.size >= 80) {
            // no lock after 80 readings: say so, and start the count over
            verdict.text = "could not lock: the readings disagree. Hold steady, closer."
            verdict.setTextColor(bad)
            // The 80 counts every reading, agreeing or not, and the count starts over after the
            // message.
            readings.clear()
        }
    }

    /**
     * Stopping the reader and nulling overlay ends readTick and makes consider ignore late
     * callbacks.
     */
    private fun stopReading(why: String) {
        screen?.stop(); screen = null
        overlay?.let { findViewById<ViewGroup>(android.R.id.content).removeView(it) }
        overlay = null; say(why)
    }
    private fun help() {
        AlertDialog.Builder(this).setTitle("TC Jam · help").setMessage(HELP).setPositiveButton("OK", null).show()
    }

    override fun onDestroy() {
        // Stops LTC, the reader and Bluetooth, unregisters the USB receiver, then drops every
        // queued callback, which ends tick, readTick and pending clap steps.
        ltc?.stop(); screen?.stop(); ble?.stop(); unregisterReceiver(permission); main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    /**
     * Redraws the clock every 20 ms, twice per 40 ms frame.
     */
    private fun tick() { clock.text = timecode(gen()); main.postDelayed(::tick, 20) }

    /**
     * A "read" extra opens the reader, posted so onCreate finishes first; a "tc" extra stores a
     * preset; any intent, or null from the jam key, then looks for USB cameras.
     */
    private fun handle(i: Intent?) {
        // a "read" extra opens the screen reader
        if (i?.getBooleanExtra("read", false) == true) { main.post { if (screen == null) startReading() }; return }
        // a "tc" extra sets a preset time code, binary or BCD
        i?.getStringExtra("tc")?.let { preset = it; bcd = i.getBooleanExtra("bcd", false); say("preset $it, ${if (bcd) "BCD" else "binary"}") }
        // The device from the intent plus every device already connected, deduplicated by device
        // name and kept only with the SONY vendor id.
        val attached = i?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        val cams = (listOfNotNull(attached) + usb.deviceList.values)
            .distinctBy { it.deviceName }.filter { it.vendorId == SONY }
        if (cams.isEmpty()) say("No Sony camera on USB. Plug one in.")
        // Only a null intent, a USB attach or a preset jams at once; any other intent lists the
        // cameras and waits for the jam key.
        val force = i == null || i.action == UsbManager.ACTION_USB_DEVICE_ATTACHED || i.hasExtra("tc")
        cams.forEach { d ->
            card(d.productName ?: "camera", if (!force) "ON USB · press JAM to set it" else if (usb.hasPermission(d)) "WAITING" else "ALLOW USB ON THE PHONE", Color.rgb(0xF5, 0x9E, 0x0B))
            // With permission it jams directly; otherwise the grant reaches the permission
            // receiver, which jams then. FLAG_MUTABLE lets the system add the device and grant
            // extras to the broadcast.
            if (force) if (usb.hasPermission(d)) jam(d) else usb.requestPermission(d, PendingIntent.getBroadcast(this, 0, Intent(ACTION_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE))
        }
    }

    private fun jam(d: UsbDevice) {
        if (!busy.add(d.deviceName)) return   // already sending to this one: a double tap must not write twice
        main.post { if (::jamKey.isInitialized) held(jamKey, true, "SENDING TC TO CAMERA\u2026") }
        // one USB session per jam, on its own thread
        thread(name = "jam") {
            // Ptp's constructor is inside the try, so a missing interface, a failed open or a
            // refused claim land in the catch too.
            try {
                // use closes the connection whether jam returns or throws.
                Ptp(d).use { it.jam() }
            } catch (e: Exception) {
                say("${d.productName}: ${e.message}"); card(d.productName ?: "camera", "NOT ANSWERING", Color.rgb(0xEF, 0x44, 0x44))
            } finally {
                main.post {   // always release the key
                    busy.remove(d.deviceName)
                    if (busy.isEmpty() && ::jamKey.isInitialized) held(jamKey, false)
                }
            }
        }
    }
    // A held key shows what it is doing; its label comes back when it is released.
    private val restLabel = HashMap<TextView, String>()
    /**
     * getOrPut keeps the first saved label, so holding an already held key does not save its busy
     * text as the label.
     */
    private fun held(v: TextView, on: Boolean, doing: String = "") {
        if (on) {
            restLabel.getOrPut(v) { v.text.toString() }
            v.text = doing; v.alpha = 0.55f; v.scaleX = 0.96f; v.scaleY = 0.96f
        } else {
            restLabel.remove(v)?.let { v.text = it }
            v.alpha = 1f; v.scaleX = 1f; v.scaleY = 1f
        }
    }
    // Press feedback: shrink on touch, back to full size on release.
    private fun dip(v: View) {
        // Returns false so the view's own click handling still runs.
        v.setOnTouchListener { x, e -> when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> x.animate().scaleX(0.94f).scaleY(0.94f).alpha(0.7f).setDuration(60).start()
            // held keys stay pressed until held() releases them
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (x !is TextView || restLabel[x] == null)
                    x.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120).start()
            else -> {}
        }; false }
    }
    /**
     * Logs at once from any thread; the on-screen line is posted and starts with the generator
     * time when the post runs.
     */
    private fun say(s: String) { Log.i("TcJam", s); main.post { log.append("${timecode(gen())}  $s\n") } }

    companion object {
        /**
         * Action of the USB permission broadcast, shared by handle and the receiver.
         */
        const val ACTION_PERMISSION = "com.cyravik.sonyremote.USB_PERMISSION"
        /**
         * Frame rate for every time code here, so one frame is 40 ms.
         */
        const val FPS = 25
        /**
         * USB vendor id that handle keeps attached devices by.
         */
        const val SONY = 0x054C
        /**
         * trimMargin strips everything up to each leading | in the dialog text.
         */
        val HELP = """
            |TWO WAYS TO JAM
            |
            |1. A camera's screen → the phone. Press READ A CAMERA'S SCREEN and point the phone at the camera's screen
            |with its time code showing (TC/UB Disp.: TC). The phone reads it many times a second and locks its own
            |generator to it (SRC: JAMMED FROM SCREEN). Works with any camera that shows its time code. The generator
            |keeps running from the phone's clock; PHONE CLOCK puts it back.
            |
            |2. The phone → a camera over USB. Plug the camera into the phone (on the α7 V: USB PORT 1, the fast one;
            |MENU → Setup → USB → USB Cnct Mode: Remote Shoot/Trn., on others: PC Remote). The phone sets Time Code Run:
            |Free Run, Make: Preset and the generator's time at the turn of a second. This app opens by itself when a
            |Sony camera is plugged in.
            |
            |So: read the camera you cannot jam (a6600), walk to the one you can (α7 V), plug it in.
            |
            |USB TIME CODE: SONY MODELS
            |Measured: ILCE-7M5 (α7 V) YES. ILCE-6600 NO (its USB protocol has no time code).
            |
            |Camera Control PTP 3 (time code over USB, on bodies that have time code):
            |ILCE-1M2, ILCE-1, ILCE-9M3, ILCE-9M2, ILCE-7RM6, ILCE-7RM5, ILCE-7RM4A, ILCE-7RM4, ILCE-7M5,
            |ILCE-7M4, ILCE-7SM3, ILCE-7CM2, ILCE-7CR, ILCE-7C, ILCE-6700, ILX-LR1, MPC-2610, ILME-FR7, ILME-FX6,
            |ILME-FX3(A), ILME-FX2, ILME-FX30, ZV-E1, ZV-E10M2, ZV-E10, ZV-1M2, ZV-1F, ZV-1(A), DSC-RX1RM3,
            |DSC-RX0M2, DSC-RX100M7(A), PXW-Z300 (Z380), PXW-Z200, BRC-AM7.
            |The app asks each camera and shows "NO TIME CODE OVER USB" when one does not offer it.
            |
            |Camera Control PTP 2 only (no time code over USB; use way 1):
            |ILCE-7RM3A, ILCE-7M3, ILCE-7M2, ILCE-6600, ILCE-6400(A), ILCE-6100(A), DSC-RX100M5A, DSC-RX10M4, DSC-HX99.
            |
            |REC BOTH CAMERAS: each camera MENU → Network → Bluetooth → Bluetooth Rmt Ctrl: On, then pair with the phone.
        """.trimMargin()

        /**
         * Hours, minutes and seconds come from the local calendar, the frame from the millisecond
         * remainder: 520 ms past the second gives 520 * 25 / 1000 = 13.
         */
        fun timecode(ms: Long): String {
            val c = Calendar.getInstance().apply { timeInMillis = ms }
            return "%02d:%02d:%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), ((ms % 1000) * FPS / 1000).toInt())
        }
    }

    /**
     * One PTP session over a USB device: construction finds the interface and bulk endpoints,
     * opens and claims, and close releases the connection. Used once per jam inside use on the
     * worker thread.
     */
    private inner class Ptp(val d: UsbDevice) : AutoCloseable {
        val name = d.productName ?: "camera"
        // the PTP (still image) interface
        private val iface = (0 until d.interfaceCount).map(d::getInterface).firstOrNull { it.interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_STILL_IMAGE }
            ?: error("no PTP interface (${d.interfaceCount} interfaces, class ${d.getInterface(0).interfaceClass}): set the camera's USB Connection to PC Remote")
        /**
         * First bulk IN endpoint; first() throws if there is none, before the device is opened.
         */
        val bulkIn = (0 until iface.endpointCount).map(iface::getEndpoint)
            .filter { it.type == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK }
            .first { it.direction == android.hardware.usb.UsbConstants.USB_DIR_IN }
        val bulkOut = (0 until iface.endpointCount).map(iface::getEndpoint)
            .filter { it.type == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK }
            .first { it.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT }
        /**
         * Opened only after the interface and endpoints were found, so those failures leave
         * nothing to close.
         */
        val c = usb.openDevice(d) ?: error("cannot open")
        /**
         * Claiming the interface with force detaches any kernel driver that holds it. A refusal
         * closes the connection, since use() never gets it.
         */
        init { if (!c.claimInterface(iface, true)) { c.close(); error("cannot claim the PTP interface") } }
        override fun close() = c.close()
        /**
         * Transaction id, raised before each command, so the first transaction uses 1; its data
         * phase and reply share it.
         */
        var tid = 0
        /**
         * 1 MiB receive buffer; each read copies out only the bytes received.
         */
        private val buf = ByteArray(1 shl 20)

        /**
         * Runs the exchange in order: session open, handshake, property scan, run and make
         * settings, time code write and read-back. Anything thrown reaches the catch in the
         * activity's jam.
         */
        fun jam() {
            say("$name: connected (USB ${"%04x".format(d.productId)})")
            card(name, "CONNECTED", Color.rgb(0xF2, 0xDD, 0xB4))

            // First transaction of the session, with parameter 1.
            tx(0x1002, intArrayOf(1))
            // Sony handshake: ask for PTP 3 on the bodies known to speak it, else PTP 2
            val ptp3 = name.contains("7M5") || name.contains("7M4")
            // The log calls 0x12C PTP 3 and 0xC8 PTP 2; which one is asked for depends only on the
            // product name.
            val ver = if (ptp3) 0x012C else 0x00C8
            tx(0x9201, intArrayOf(1, 0, 0))
            tx(0x9201, intArrayOf(2, 0, 0))
            // Stays 0 if the camera never answers with at least two bytes.
            var got = 0
            // ask for the version up to 30 times until the camera answers with it
            repeat(30) { if (got != ver) tx(0x9202, intArrayOf(ver)).let { if (it.data.size >= 2) got = it.u16(0) } }
            // Sent after the version attempts whether or not the version matched.
            tx(0x9201, intArrayOf(3, 0, 0))
            say("$name: Sony handshake done, protocol ${if (got == 0x12C) "PTP 3" else if (got == 0xC8) "PTP 2" else "0x%04x".format(got)}")

            // Property codes found in the reply data; the preset code alone decides whether the
            // camera is jammed.
            val props = scanProps(tx(0x9209, intArrayOf()).data)
            say("$name: ${props.size} settings offered; time code preset " +
                (if (0xD0D3 in props) "YES" else "NO") + ", run " +
                (if (0xD0D6 in props) "yes" else "no") + ", make " +
                (if (0xD0D7 in props) "yes" else "no"))
            // Without the preset property nothing is written and jam returns normally, so the
            // catch does not run.
            if (0xD0D3 !in props) {
                say("$name: this camera does not let the phone set its time code over USB")
                card(name, "NO TIME CODE OVER USB", Color.rgb(0xEF, 0x44, 0x44))
                return
            }

            set(0xD0D6, byteArrayOf(2))   // Run: Free Run
            set(0xD0D7, byteArrayOf(1))   // Make: Preset

            // Generator time now; the target is the next whole second, e.g. tick 12345678 gives
            // next 12346000.
            val tick = gen()
            val next = 1000L * (tick / 1000 + 1)
            // BCD puts tens in the high nibble: 30 becomes 3 * 16 + 0 = 48, 0x30; binary keeps 30,
            // 0x1E.
            fun encode(n: Int) = if (bcd) n / 10 * 16 + n % 10 else n
            // A preset needs at least four numeric fields; a non-number or a short list throws and
            // ends in the catch. Without one, the fields are the local time of next with frame 0.
            val tc = preset?.split(":")?.map { it.toInt() } ?:
                Calendar.getInstance().apply { timeInMillis = next }.let { listOf(it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE], it[Calendar.SECOND], 0) }
            // Packed as hh mm ss ff from high byte to low: 10:20:30:00 is 0x0A141E00 in binary and
            // 0x10203000 in BCD.
            val value = (encode(tc[0]) shl 24) or (encode(tc[1]) shl 16) or (encode(tc[2]) shl 8) or encode(tc[3])
            // Waits in 1 ms sleeps until 3 ms before the second turns; a preset is sent at once.
            if (preset == null) while (gen() < next - 3) Thread.sleep(1)
            val sentAt = System.currentTimeMillis()
            // Four bytes little-endian, so the frame byte goes first.
            val r = set(0xD0D3, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
            say("$name: JAMMED ${preset ?: timecode(next)} (sent at +${sentAt - next} ms, answer 0x%04x)".format(r.code))
            // The card shows JAMMED only for reply code 0x2001; any other code shows as REFUSED
            // with its value.
            card(name, if (r.code == 0x2001) "JAMMED  ${preset ?: timecode(next)}" else "REFUSED 0x%04x".format(r.code), if (r.code == 0x2001) Color.rgb(0x22, 0xC5, 0x5E) else Color.rgb(0xEF, 0x44, 0x44))

            // Read back what the camera kept.
            Thread.sleep(800)
            // Re-reads the property data and takes the current u32 of the preset property, or null
            // when no entry is found.
            val back = currentU32(tx(0x9209, intArrayOf()).data, 0xD0D3)
            say("$name: sent 0x%08x, read back 0x%08x".format(value, back ?: -1))
            if (back != null)
                // Each byte prints as a decimal field, so a BCD byte such as 0x30 prints as 48.
                say("$name: the camera now reads %02d:%02d:%02d:%02d".format(back ushr 24, (back ushr 16) and 255, (back ushr 8) and 255, back and 255))
        }

        /**
         * Writes one property: a command carrying the property code, then a data phase with the
         * value.
         */
        fun set(code: Int, value: ByteArray) = tx(0x9205, intArrayOf(code), value)

        /**
         * Little-endian unsigned 16-bit value at the given offset of the payload.
         */
        inner class Reply(val code: Int, val data: ByteArray) { fun u16(at: Int) = ByteBuffer.wrap(data, at, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xffff }

        /**
         * Sends one transaction and collects the reply: a command container, an optional data
         * container, then containers read until the response arrives. Each container starts with a
         * 12-byte little-endian header of length, kind, code and transaction id.
         */
        fun tx(op: Int, params: IntArray, data: ByteArray? = null): Reply {
            tid++
            val cmd = ByteBuffer.allocate(12 + params.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + params.size * 4).putShort(1).putShort(op.toShort()).putInt(tid)
            // Each parameter adds 4 bytes, so two parameters make a 20-byte command.
            params.forEach { cmd.putInt(it) }
            out(cmd.array())
            // Kind 2 is the data container, sent under the same operation code and transaction id.
            if (data != null) out(ByteBuffer.allocate(12 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + data.size).putShort(2).putShort(op.toShort()).putInt(tid).put(data).array())
            // Stays empty when the camera sends no data phase.
            var payload = ByteArray(0)
            while (true) {
                // Length and kind come from the first packet, so it must hold at least 6 bytes;
                // later packets only extend it.
                var p = read()
                val len = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
                val kind = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getShort(4).toInt()
                // Appends bulk reads until the declared length is reached; bytes past it are
                // dropped by copyOfRange below.
                while (p.size < len) p += read()
                // Kinds other than 2 and 3 are skipped and the loop reads on.
                when (kind) {
                    // Data container: keeps the bytes after the 12-byte header.
                    2 -> payload = p.copyOfRange(12, len)
                    3 -> {
                        // The response code sits where the command put its operation code, at
                        // offset 6; returning here ends the transaction.
                        val code = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getShort(6).toInt() and 0xffff
                        Log.i("TcJam", "op 0x%04x -> 0x%04x, %d bytes".format(op, code, payload.size))
                        return Reply(code, payload)
                    }
                }
            }
        }
        /**
         * One bulk read of up to 1 MiB; a timeout or error throws, which ends the whole jam.
         */
        private fun read(): ByteArray {
            // 5 s timeout; no data is an error, not an empty packet
            val n = c.bulkTransfer(bulkIn, buf, buf.size, 5000)
            if (n <= 0) error("the camera did not answer")
            return buf.copyOf(n)
        }
        /**
         * A short write throws too, so a transaction never continues half-sent.
         */
        private fun out(b: ByteArray) {
            if (c.bulkTransfer(bulkOut, b, b.size, 5000) != b.size) error("USB write failed")
        }

        // Walk the property data set looking for the properties the camera offers.
        fun scanProps(b: ByteArray): Set<Int> {
            // The three time code properties by their (code, type) pair; anything else
            // by a plausible code and data type.
            val found = HashSet<Int>()
            // Tries every byte offset, not only entry starts, so a match may begin anywhere;
            // stopping at size - 4 keeps i + 3 inside the array.
            for (i in 0 until b.size - 4) {
                // Little-endian 16-bit: bytes D3 D0 give 0xD0D3.
                val code = (b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8 and 0xff00)
                val type = (b[i + 2].toInt() and 0xff) or (b[i + 3].toInt() shl 8 and 0xff00)
                when {
                    // The preset code counts only with type 6, the type currentU32 also requires;
                    // run and make need type 2.
                    code == 0xD0D3 && type == 6 || code == 0xD0D6 && type == 2
                        || code == 0xD0D7 && type == 2 -> found.add(code)
                    // Any other code from 0x5000 up with a type from 1 to 10 also counts; these
                    // only add to the logged total.
                    code in 0x5000..0xFFFF && type in 1..10 -> found.add(code)
                }
            }
            return found
        }
        // First entry of the code with a u32 type; its current value follows the code,
        // the type, two flag bytes and the 4-byte factory default.
        fun currentU32(b: ByteArray, code: Int): Int? {
            // Stopping 14 bytes short of the end keeps the 4-byte value at i + 10 inside the
            // array.
            for (i in 0 until b.size - 14) {
                val c0 = (b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8 and 0xff00)
                val t = (b[i + 2].toInt() and 0xff) or (b[i + 3].toInt() shl 8 and 0xff00)
                // Returns the first match found.
                if (c0 == code && t == 6)
                    return ByteBuffer.wrap(b, i + 10, 4).order(ByteOrder.LITTLE_ENDIAN).int
            }
            return null
        }
    }
}
