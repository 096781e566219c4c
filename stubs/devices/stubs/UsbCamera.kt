// Stand-in for a Sony camera on USB (a device, not rebuilt here), behind Robolectric's USB shadows.
// Written from the app's PTP code (Ptp.tx, scanProps, currentU32, the handshake in Ptp.jam): it
// answers each command container with a response container, a data container first where the
// operation returns data, and keeps what it is set to. It can also stop answering.
package stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

/** A camera of [model]; one with [timeCode] offers D0D3 (preset), D0D6 (run) and D0D7 (make). */
class UsbCamera(model: String, timeCode: Boolean, port: Int = 1) {
    val device: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/%03d".format(port), 0x054C, 0x0D00 + port, 0, 0, 0,
        "Sony", model, "1.00", arrayOf(UsbConfiguration(1, null, 0x80, 250).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "PTP", 6, 1, 1).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
            }))
        }), "$port", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())

    /** PTP 3 on bodies with time code over USB, else PTP 2. */
    private val version = if (timeCode) 0x012C else 0x00C8
    /** Property code to (data type, current value); the factory default is 0. */
    private val props = LinkedHashMap<Int, Pair<Int, Long>>().apply {
        put(0x5007, 4 to 400L)   // F-number
        if (timeCode) { put(0xD0D3, 6 to 0L); put(0xD0D6, 2 to 0L); put(0xD0D7, 2 to 0L) }
    }
    /** Every operation code the camera was sent, in order. */
    val operations: MutableList<Int> = java.util.Collections.synchronizedList(ArrayList())
    @Volatile var answering = true
    private val toHost = LinkedBlockingQueue<ByteArray>()
    private var waiting: IntArray? = null   // op, transaction id, param: a command whose data phase is due

    fun current(code: Int): Long? = synchronized(this) { props[code]?.second }

    /** Plugs the camera in, with or without the phone's permission to open it. */
    fun plugIn(permission: Boolean) = apply {
        plugged[device.deviceName] = this
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
    }

    /** One container from the phone, written on the bulk OUT endpoint. */
    @Synchronized fun fromHost(b: ByteArray): Int {
        val c = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val type = c.getShort(4).toInt(); val op = c.getShort(6).toInt() and 0xffff; val tid = c.getInt(8)
        if (type == 1) {
            operations += op
            val param = if (b.size >= 16) c.getInt(12) else 0
            if (op == 0x9205) waiting = intArrayOf(op, tid, param) else answer(op, tid, param)
        } else if (type == 2 && waiting?.get(1) == tid) {
            val code = waiting!![2]; waiting = null
            val data = ByteBuffer.wrap(b, 12, b.size - 12).order(ByteOrder.LITTLE_ENDIAN)
            val prop = props[code]
            if (prop == null) respond(op, tid, 0x200A)   // device property not supported
            else {
                props[code] = prop.first to when (size(prop.first)) { 1 -> data.get().toLong() and 0xff; 2 -> data.short.toLong() and 0xffff; else -> data.int.toLong() and 0xffffffffL }
                respond(op, tid, 0x2001)
            }
        }
        return b.size
    }

    private fun answer(op: Int, tid: Int, param: Int) = when (op) {
        // PTP devices answer a second OpenSession (0x1002) with Session_Already_Open (0x201E);
        // this one answers OK every time.
        0x1002, 0x9201 -> respond(op, tid, 0x2001)
        0x9202 -> { data(op, tid, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(version.toShort()).array()); respond(op, tid, 0x2001) }
        0x9209 -> { data(op, tid, dataset()); respond(op, tid, 0x2001) }
        else -> respond(op, tid, 0x2005)   // operation not supported
    }

    /** Each property as code, type, two flag bytes (get/set, enabled), factory default, current value. */
    private fun dataset(): ByteArray {
        val out = ByteBuffer.allocate(props.size * 20).order(ByteOrder.LITTLE_ENDIAN)
        props.forEach { (code, p) ->
            out.putShort(code.toShort()).putShort(p.first.toShort()).put(1).put(1)
            for (v in longArrayOf(0, p.second)) when (size(p.first)) { 1 -> out.put(v.toByte()); 2 -> out.putShort(v.toShort()); else -> out.putInt(v.toInt()) }
        }
        return out.array().copyOf(out.position())
    }

    /**
     * PTP gives types 7 and up 8 bytes or more, and strings their own layout; here all of them
     * take 4 bytes, and values are read unsigned even for the signed types 1, 3 and 5.
     */
    private fun size(type: Int) = when (type) { 1, 2 -> 1; 3, 4 -> 2; else -> 4 }

    private fun data(op: Int, tid: Int, payload: ByteArray) = toHost.add(ByteBuffer.allocate(12 + payload.size)
        .order(ByteOrder.LITTLE_ENDIAN).putInt(12 + payload.size).putShort(2).putShort(op.toShort()).putInt(tid).put(payload).array())

    private fun respond(op: Int, tid: Int, code: Int) = toHost.add(ByteBuffer.allocate(12)
        .order(ByteOrder.LITTLE_ENDIAN).putInt(12).putShort(3).putShort(code.toShort()).putInt(tid).array())

    /** One read of the bulk IN endpoint: the next container, or -1 once [timeout] ms pass with none. */
    fun toHost(buf: ByteArray, length: Int, timeout: Int): Int {
        if (!answering) { Thread.sleep(timeout.toLong()); return -1 }
        val next = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        // Over USB the rest of a container longer than [length] is not silently lost; here it is
        // cut off and dropped.
        next.copyInto(buf, 0, 0, minOf(length, next.size))
        return minOf(length, next.size)
    }

    companion object {
        /** The cameras plugged in, by device name. */
        val plugged = ConcurrentHashMap<String, UsbCamera>()
    }
}

/** Robolectric's USB connection, carrying bulk transfers to and from the plugged camera. */
@Implements(UsbDeviceConnection::class)
class UsbCameraLink : ShadowUsbDeviceConnection() {
    @RealObject private lateinit var real: UsbDeviceConnection

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val camera = UsbCamera.plugged.getValue(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) camera.fromHost(buffer.copyOf(length))
            else camera.toHost(buffer, length, timeout)
    }
}

/** Robolectric's USB manager, with the phone's permission dialog: the request waits for [answer]. */
@Implements(UsbManager::class)
class UsbPermissionDialog : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pending: PendingIntent) { asked[device.deviceName] = pending }

    companion object {
        val asked = ConcurrentHashMap<String, PendingIntent>()

        /** The person's answer, sent back as the system does. */
        fun answer(device: UsbDevice, granted: Boolean) {
            val app = RuntimeEnvironment.getApplication()
            if (granted) shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
            asked.remove(device.deviceName)!!.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }
    }
}
