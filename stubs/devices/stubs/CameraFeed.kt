// Stand-in for the phone's back camera and its feed (the host's part under Robolectric): the camera
// in Robolectric's camera manager, the preview surface becoming available, and a frame drawn on
// each surface of the live repeating request, stamped with the time it was exposed. What the
// frame shows is read by the ML Kit stand-in (TextRecognizer.inView).
package stubs

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.SystemClock
import android.view.TextureView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

object CameraFeed {
    /** The live repeating request: its targets get the frames, its crop region is the zoom. */
    @Volatile var request: CaptureRequest? = null
    /** When the frame being delivered was exposed, on the elapsed-realtime clock. */
    @Volatile private var exposedAt = 0L

    /** A back camera: sensor at 90°, 4000x3000 active array, digital zoom to 4x, REALTIME stamps, a flash. */
    fun install() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        }
        request = null
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", chars)
    }

    /** The preview's surface comes up, as the view system makes it on a real phone. */
    fun surfaceReady(view: TextureView) {
        // On a phone the view makes its own SurfaceTexture once it is drawn in a window, then
        // calls the listener; here both are done by hand, whatever the view's state.
        view.setSurfaceTexture(SurfaceTexture(false))
        view.surfaceTextureListener?.onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
    }

    /** One frame, exposed now, on every surface of the live request; false with no request. */
    fun frame(): Boolean {
        val live = request ?: return false
        exposedAt = SystemClock.elapsedRealtimeNanos()
        // A real repeating request streams frames on its own; here a frame comes only per call,
        // and each canvas is posted exactly as locked, so no picture is drawn.
        live.targets.forEach { s -> runCatching { s.unlockCanvasAndPost(s.lockCanvas(null)) } }
        return true
    }

    internal fun stamp(image: Image) = ReflectionHelpers.setField(image, "mTimestamp", exposedAt)
}

/** Robolectric's capture session, keeping the live repeating request for the feed. */
@Implements(CameraCaptureSessionImpl::class)
class CameraFeedSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        CameraFeed.request = request
        return super.setRepeatingRequest(request, callback, handler)
    }
}

/** Robolectric's image reader, giving each image the time its frame was exposed. */
@Implements(ImageReader::class)
class CameraFeedFrames : ShadowImageReader() {
    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    override fun nativeImageSetupFromU(image: Image): Int =
        super.nativeImageSetupFromU(image).also { if (it == 0) CameraFeed.stamp(image) }
}
