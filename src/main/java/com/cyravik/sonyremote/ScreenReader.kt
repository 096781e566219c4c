package com.cyravik.sonyremote

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Displays the picture from the phone's back camera and reads a timecode from the feed.
 *
 * Zoom is a CROP REGION applied to the live camera request (digital zoom).
 *
 * Frames are read via an ImageReader attached to the same camera session as the preview.
 */
class ScreenReader(
        private val context: Context,
        private val view: TextureView,
        private val fps: Int,
        /** (timecodeMs, androidWallTimeMs at capture, raw string) */
        private val onReading: (Long, Long, String) -> Unit
) {
    /**
     * Camera callbacks, the reader listener and every repeat() run on this one thread, so crop
     * updates posted from zoom and pan are serialized with session setup.
     */
    private val thread = HandlerThread("screen").also { it.start() }
    private val handler = Handler(thread.looper)
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    private var device: CameraDevice? = null
    private var reader: ImageReader? = null
    private var request: CaptureRequest.Builder? = null
    private var session: CameraCaptureSession? = null
    @Volatile private var busy = false

    /** >1 zooms in (and crops). Clamped to what the sensor supports. */
    var zoom = 1f
        set(v) {
            // maxZoom stays 1 until open() reads the sensor, so a zoom set before then is pinned
            // to 1.
            field = v.coerceIn(1f, maxZoom)
            handler.post { repeat() }
        }
    var maxZoom = 1f

    // Crop centre in normalized sensor coordinates.
    // Starts dead-centre; drag to move the crop window. The orientation mapping of the
    // drag lives in [pan], which reads the view's live rotation on every event.
    private var cx = 0.5
    private var cy = 0.5
    private var active = Rect(0, 0, 4000, 3000)
    private var sensorDeg = 90

    /**
     * Normalized feed-pixel focus point — the timecode nearest to it on screen wins the
     * reading. Default = feed centre.
     */
    @Volatile var targetX = 0.5
    @Volatile var targetY = 0.5

    /** Drag = move the crop window over the lens. dx/dy in on-screen pixels. */
    fun pan(dxView: Float, dyView: Float, viewW: Int, viewH: Int) {
        // Drag distance as a fraction of the visible crop. Dragging the picture right/down
        // moves the crop centre left/up — hence the subtraction below.
        val fx = dxView.toDouble() / viewW / zoom
        val fy = dyView.toDouble() / viewH / zoom
        // Map the screen delta into SENSOR coords using the view's current rotation.
        val rel = (sensorDeg - deviceDegrees() + 360) % 360
        val (sx, sy) = when (rel) {
            90 -> fy to -fx // +90: up→left,  right→up
            180 -> -fx to -fy // 180: flipped both
            270 -> -fy to fx // -90: up→right, right→down
            else -> fx to fy // 0:   up→up,    right→right
        }
        // The centre may only move until the crop edge reaches the sensor edge. At zoom 2 this
        // range is 0.25 to 0.75, and at zoom 1 the centre is pinned to 0.5. It moves on the camera
        // thread, where repeat() also writes it.
        handler.post {
            cx = (cx - sx).coerceIn(0.5 / zoom, 1.0 - 0.5 / zoom)
            cy = (cy - sy).coerceIn(0.5 / zoom, 1.0 - 0.5 / zoom)
            repeat()
        }
    }

    private fun repeat() {
        // Before onConfigured there is no request, so zoom and pan only store state; onConfigured
        // calls this to apply it.
        val r = request ?: return
        // For example, a 4000x3000 active array at zoom 2 gives a 2000x1500 crop.
        val w = (active.width() / zoom).toInt()
        val h = (active.height() / zoom).toInt()
        // Keep the crop fully on the sensor.
        cx = cx.coerceIn(0.5 / zoom, 1.0 - 0.5 / zoom)
        cy = cy.coerceIn(0.5 / zoom, 1.0 - 0.5 / zoom)
        // With cx 0.5 this gives left = 2000 - 1000 = 1000 in the example above.
        val l = active.left + (active.width() * cx).toInt() - w / 2
        val t = active.top + (active.height() * cy).toInt() - h / 2
        r.set(CaptureRequest.SCALER_CROP_REGION, Rect(l, t, l + w, t + h))
        // A null session sends nothing; exceptions from the session are swallowed.
        runCatching { session?.setRepeatingRequest(r.build(), null, handler) }
    }

    fun start() {
        // If the surface is not ready yet, opening waits until it becomes available.
        if (view.isAvailable) open()
        else
                view.surfaceTextureListener =
                        object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) =
                                    open()
                            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
                            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
                        }
    }

    private fun open() {
        val cm = context.getSystemService(CameraManager::class.java)
        // first() throws when the device has no back-facing camera.
        val id =
                cm.cameraIdList.first {
                    cm.getCameraCharacteristics(it)
                            .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                }
        // Which way the sensor sits relative to the device; used to turn frames upright.
        val sensor = cm.getCameraCharacteristics(id)
                .get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        val ch = cm.getCameraCharacteristics(id)
        maxZoom = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        // The 4000x3000 default is kept only when the key is absent.
        active = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: active
        sensorDeg = sensor
        // Frame timestamps can only be mapped onto wall time when they share the
        // elapsedRealtimeNanos clock, i.e. the timestamp source is REALTIME.
        val realtime =
                cm.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ==
                        CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME

        // Analysis frames come from this reader, which sits on the same session as the preview.
        val r = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 3)
        reader = r
        r.setOnImageAvailableListener(
                { ir ->
                    val frame = ir.acquireLatestImage() ?: return@setOnImageAvailableListener
                    // Skip (never queue) while the previous frame is still being recognized.
                    if (busy || !running) {
                        frame.close()
                        return@setOnImageAvailableListener
                    }
                    busy = true
                    // Sensor timestamp of the frame (start of exposure).
                    val t = frame.timestamp
                    // On a REALTIME timestamp source, wall time at capture is
                    // "now minus how long ago that instant was" on the monotonic clock;
                    // otherwise fall back to the current wall time.
                    val frameWall = if (realtime) {
                        // For example, wall time 10000 ms, elapsed 5000000000 ns and t 4960000000
                        // ns mean the frame is 40 ms old, giving 9960.
                        System.currentTimeMillis() -
                            (SystemClock.elapsedRealtimeNanos() - t) / 1_000_000
                    } else System.currentTimeMillis()
                    // Rotation that makes the text upright for the current device orientation.
                    val rot = (sensor - deviceDegrees() + 360) % 360
                    // Width/height as the ML Kit coordinates will come back (axis-swapped
                    // for 90°/270°). Needed to steer toward the feed-pixel target.
                    val sw: Int
                    val sh: Int
                    // For example, a 1280x720 frame at 90° comes back as 720x1280.
                    if (rot % 180 == 0) {
                        sw = frame.width
                        sh = frame.height
                    } else {
                        sw = frame.height
                        sh = frame.width
                    }
                    recognizer
                            .process(InputImage.fromMediaImage(frame, rot))
                            .addOnSuccessListener { vt ->
                                // Pick the candidate nearest the TARGET, not the biggest.
                                val pick = vt.textBlocks
                                    .flatMap { it.lines }
                                    .mapNotNull { ln ->
                                        val raw = ln.text
                                            .replace('O', '0').replace('o', '0')
                                            .replace('I', '1').replace('l', '1')
                                        val m = tc.find(raw) ?: return@mapNotNull null
                                        val b = ln.boundingBox ?: return@mapNotNull null
                                        // Distance is in rotated-image pixels; the normalized
                                        // target is scaled to the same space.
                                        val d = Math.hypot(
                                            b.exactCenterX() - sw * targetX,
                                            b.exactCenterY() - sh * targetY
                                        )
                                        m to d
                                    }
                                    .minByOrNull { it.second }
                                    ?.first
                                pick?.let { m ->
                                            val (hh, mi, s, f) = m.destructured.toList().map { it.toInt() }
                                            // Frame numbers run from 0 to fps-1; out-of-range
                                            // values are discarded without a reading.
                                            if (hh < 24 && mi < 60 && s < 60 && f < fps) {
                                                // For example, 01:02:03:12 at 25 fps gives 3723000 +
                                                // 480 = 3723480 ms. The frame part truncates to
                                                // whole milliseconds.
                                                val code = ((hh * 60L + mi) * 60 + s) * 1000 + f * 1000L / fps
                                                onReading(code, frameWall, m.value)
                                            }
                                        }
                            }
                            .addOnCompleteListener {
                                // Runs on success and on failure, so the frame is always released
                                // and the next one can be accepted.
                                frame.close()
                                busy = false
                            }
                },
                handler
        )

        cm.openCamera(
                id,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(d: CameraDevice) {
                        device = d
                        val st = view.surfaceTexture!!
                        // The preview buffer uses the same 1280x720 size that fit() assumes.
                        st.setDefaultBufferSize(1280, 720)
                        val preview = Surface(st)
                        // One camera, two sinks: the on-screen preview + the reader's surface.
                        // Both on the same repeating request (set in repeat()).
                        d.createCaptureSession(
                                listOf(preview, r.surface),
                                object : CameraCaptureSession.StateCallback() {
                                    override fun onConfigured(s: CameraCaptureSession) {
                                        val req =
                                                d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                                    addTarget(preview)
                                                    addTarget(r.surface)
                                                    set(
                                                            CaptureRequest.CONTROL_AF_MODE,
                                                            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                                    )
                                                }
                                        session = s
                                        request = req
                                        // This first call applies the current crop and starts the
                                        // repeating stream to both surfaces.
                                        repeat()
                                        // Once laid out: center-crop the preview so it fills the view.
                                        view.post { fit() }
                                    }
                                    override fun onConfigureFailed(s: CameraCaptureSession) {}
                                },
                                handler
                        )
                    }
                    override fun onDisconnected(d: CameraDevice) = d.close()
                    override fun onError(d: CameraDevice, e: Int) = d.close()
                },
                handler
        )
    }

    /**
     * A view without a display, such as a detached one, counts as rotation 0.
     */
    private fun deviceDegrees(): Int =
            when (view.display?.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }

    /**
     * CENTER-CROP the camera feed. The TextureView gets a 1280x720 buffer; without a
     * transform it stretches that into the view. For 90°/270° the buffer is scaled
     * uniformly so it covers the view and overflows the longer side, then rotated;
     * for 180° it is only turned around. Call again after any layout change.
     */
    fun fit() {
        val display = view.display ?: return
        val r = display.rotation
        val vw = view.width.toFloat()
        val vh = view.height.toFloat()
        val m = Matrix()
        // Center-crop (fill): the picture covers the view and overflows the longer axis.
        // Natural orientation needs no transform; ROTATION_180 only adds a half-turn.
        val vr = RectF(0f, 0f, vw, vh)
        when (r) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                // Map the view onto the portrait 720x1280 buffer span, scale by
                // max(vh/720, vw/1280) to fill, then rotate by the display rotation.
                val br = RectF(0f, 0f, 720f, 1280f)
                // Centre the portrait buffer rectangle on the view.
                br.offset(vr.centerX() - br.centerX(), vr.centerY() - br.centerY())
                m.setRectToRect(vr, br, Matrix.ScaleToFit.FILL)
                // For example, a 2400x1080 landscape view gives max(1.5, 1.875) = 1.875.
                val s = maxOf(vh / 720f, vw / 1280f)
                m.postScale(s, s, vr.centerX(), vr.centerY())
                // ROTATION_90 (1) turns by -90° and ROTATION_270 (3) by +90°.
                m.postRotate((r - 2) * 90f, vr.centerX(), vr.centerY())
            }
            Surface.ROTATION_180 -> {
                m.postRotate(180f, vw / 2, vh / 2)
            }
            else -> {}
        }
        view.setTransform(m)
    }

    @Volatile private var running = true
    fun stop() {
        running = false
        runCatching { device?.close() }
        runCatching { reader?.close() }
        recognizer.close()
        // quitSafely lets messages already queued on the camera thread finish.
        thread.quitSafely()
    }

    // HH:MM:SS:FF, tolerant of OCR-mangled separators and spacing.
    private val tc = Regex("""(\d{2})\s*[:;.,]\s*(\d{2})\s*[:;.,]\s*(\d{2})\s*[:;.,]\s*(\d{2})""")
}
