/*
 * Finds cameras both by scan and from the bonded list, and keeps one auto-reconnecting GATT link
 * per device address. A button press is sent as a write of the down code, followed 120 ms later by
 * a write of the up code. Each Link is its own GATT callback: connecting leads to service
 * discovery, which caches the command characteristic, enables report notifications and bonds if
 * needed. Reports update the link's recording flag and are passed to report. When follow is on, an
 * unprompted change makes followed press the other cameras so they match. Call start before
 * record, and stop to close every link.
 */
package com.cyravik.sonyremote

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID

/**
 * Drives cameras over Bluetooth LE.
 *
 *   8000ff00-ff00-ffff-ffff-ffffffffffff
 *     ff01 = { 01, code }     press          write
 *     ff02                    report         notify, byte 1 d5h, bit 20h of byte 2 is recording
 *   Press and release, each a separate write with a gap.
 *
 * Recording is toggled by pressing 0x0f and releasing with 0x0e.
 */
class BleRemote(
    private val context: Context,
    private val report: (camera: String, state: String, recording: Boolean?) -> Unit,
) {
    /**
     * The reconnect pause, the release write, the scan timeout and the follow-up step are all
     * posted to the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter

    /**
     * There is one Link per device address. It also serves as that device's GATT callback, so its
     * fields hold the camera's connection state.
     */
    inner class Link(val device: BluetoothDevice) : BluetoothGattCallback() {
        val name: String = device.name ?: device.address
        var gatt: BluetoothGatt? = null
        /**
         * This is null until discovery finds ff01, and null again after a disconnect. While it is
         * null, press does nothing and ready does not count the camera.
         */
        var command: BluetoothGattCharacteristic? = null
        /**
         * Holds the last recording bit seen in a report. It stays false until the first report
         * that qualifies.
         */
        var recording = false
        /**
         * Wall-clock time of the last press. Report changes and follow-up presses are ignored for
         * 3 s after it.
         */
        var pressedAt = 0L

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                report(name, "BT CONNECTED", null)
                g.discoverServices()
            } else {
                // Clearing command makes press do nothing until discovery runs again after the
                // reconnect.
                command = null
                report(name, "BT LOST, reconnecting", null)
                // Reconnect the same client after a short pause.
                main.postDelayed({ g.connect() }, 2000)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(SERVICE)
            command = svc?.getCharacteristic(FF01)
            // The return passes back report's Unit, so discovery ends here whenever the service or
            // ff01 is missing.
            if (svc == null || command == null) return report(name, "NO REMOTE SERVICE", null)
            svc.getCharacteristic(FF02)?.let {
                g.setCharacteristicNotification(it, true)
                it.getDescriptor(CCCD)?.let { d ->
                    g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                }
            }
            // Bonding is requested after notifications are set up. The ready state is reported
            // only for devices that are already bonded.
            if (device.bondState != BluetoothDevice.BOND_BONDED) {
                report(name, "PAIRING: accept on the phone", null)
                device.createBond()
            } else report(name, "BT READY", false)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray,
        ) {
            // Only reports of at least 3 bytes with byte 1 equal to 0xd5 are read. Anything else
            // leaves recording unchanged.
            if (v.size < 3 || v[1].toInt() and 0xff != 0xd5) return
            val was = recording
            // For example, byte 2 = 0x24 gives 0x24 and 0x20 = 0x20, so recording becomes true.
            recording = v[2].toInt() and 0x20 != 0
            report(name, if (recording) "● RECORDING" else "BT READY", recording)
            // Changes within 3 s of our own press are echoes of it and are not followed.
            if (follow && was != recording && System.currentTimeMillis() - pressedAt > 3000) {
                // Posting moves followed, and the presses it makes, onto the main looper.
                main.post { followed(this, recording) }
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                report(name, "REFUSED 0x%02x: turn Bluetooth Rmt Ctrl On".format(status), null)
        }

        /**
         * Does nothing until the link has both a gatt client and a command characteristic.
         */
        fun press(down: Byte, up: Byte) {
            val g = gatt ?: return
            val c = command ?: return
            pressedAt = System.currentTimeMillis()
            g.writeCharacteristic(c, byteArrayOf(0x01, down), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            // The release write goes out 120 ms later, using the gatt and characteristic captured
            // at press time.
            main.postDelayed({
                g.writeCharacteristic(c, byteArrayOf(0x01, up), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            }, 120)
        }
    }

    /**
     * Keyed by device address, so a camera found both in the bonded list and by the scan gets only
     * one link. Insertion order is kept.
     */
    private val links = LinkedHashMap<String, Link>()

    /** Connects to anything advertising Sony manufacturer data or named like a Sony camera. */
    private val scan = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) {
            // A result counts as a camera if it carries this manufacturer's data, or if its
            // advertised or cached name has one of the two prefixes.
            val sony = r.scanRecord?.getManufacturerSpecificData(SONY_COMPANY) != null
            val name = r.scanRecord?.deviceName ?: r.device.name.orEmpty()
            if (sony || name.startsWith("ILCE") || name.startsWith("ZV-")) connect(r.device)
        }
    }

    fun start() {
        // Bonded devices whose name starts with ILCE are connected at once, without waiting for
        // the scan.
        adapter.bondedDevices.filter { (it.name ?: "").startsWith("ILCE") }.forEach(::connect)
        // Stopping first lets start be called again without registering the same callback twice.
        runCatching { adapter.bluetoothLeScanner?.stopScan(scan) }
        adapter.bluetoothLeScanner?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan)
        // Stop scanning after two minutes.
        main.removeCallbacksAndMessages(SCANNING)
        // The SCANNING token lets a repeated start cancel the earlier timeout, so the scan runs a
        // full 120 s from the latest start.
        main.postAtTime({ runCatching { adapter.bluetoothLeScanner?.stopScan(scan) } }, SCANNING,
            SystemClock.uptimeMillis() + 120_000)
    }

    private fun connect(d: BluetoothDevice) {
        // Repeated advertisements from a device that is already linked are ignored.
        if (links.containsKey(d.address)) return
        val l = Link(d)
        links[d.address] = l
        report(l.name, "BT FOUND", null)
        // autoConnect is true, so the system connects whenever the camera comes in range.
        l.gatt = d.connectGatt(context, true, l, BluetoothDevice.TRANSPORT_LE)
    }

    fun record() {
        // Press on every linked camera.
        links.values.forEach { it.press(0x0f, 0x0e) }
    }

    /** How many cameras have the remote characteristic. */
    val ready get() = links.values.count { it.command != null }

    /** If any camera is recording. */
    val anyRecording get() = links.values.any { it.recording }

    /** A camera recording changed. Hold the others to it. */
    private fun followed(leader: Link, rec: Boolean) {
        // Strays are other discovered cameras whose recording flag differs from the leader's and
        // that were not pressed in the last 3 s. For example, if the leader starts recording and B
        // is idle and unpressed, B is pressed.
        val stray = links.values.filter {
            it !== leader && it.command != null && it.recording != rec &&
                System.currentTimeMillis() - it.pressedAt > 3000 // skip cameras pressed in the last 3 s
        }
        // The same 0x0f/0x0e press toggles recording in either direction, so it serves both to
        // start and to stop.
        stray.forEach { it.press(0x0f, 0x0e) }
        if (stray.isNotEmpty()) report(leader.name,
            if (rec) "● RECORDING · led ${stray.size} more" else "BT READY · stopped ${stray.size} more", rec)
    }

    /**
     * Off by default. When set, unprompted recording changes are passed to followed.
     */
    var follow = false
    fun stop() {
        runCatching { adapter.bluetoothLeScanner?.stopScan(scan) }
        // Every client is closed and the map emptied, so a later start connects each device
        // afresh.
        links.values.forEach { it.gatt?.close() }
        links.clear()
    }

    companion object {
        /**
         * Manufacturer id looked up in scan records.
         */
        const val SONY_COMPANY = 0x012d

        /**
         * Token that identifies the scan-timeout callback in the handler queue.
         */
        private val SCANNING = Any()

        val SERVICE = UUID.fromString("8000ff00-ff00-ffff-ffff-ffffffffffff")
        val FF01 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        val FF02 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        /**
         * Written with ENABLE_NOTIFICATION_VALUE to switch on ff02 reports.
         */
        val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
