// Stand-in for a Sony camera on Bluetooth LE (a device, not rebuilt here), behind Robolectric's
// Bluetooth shadows. Written from BleRemote's code and comments: once linked it offers the remote
// service (ff01 written { 01, code }, ff02 notified), bonds when asked, toggles recording on a press
// 0x0f followed by a release 0x0e or on its own REC button, and then reports byte 1 = 0xd5 with
// bit 0x20 of byte 2 set while recording. It can refuse writes and drop the link.
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/** A camera named [name]; with [sonyData] it advertises Sony's manufacturer data. */
class BleCamera(val name: String, val address: String, private val sonyData: Boolean = true) {
    val device: BluetoothDevice = adapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }
    private val ff01 = BluetoothGattCharacteristic(uuid("ff01"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val cccd = BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)
    private val ff02 = BluetoothGattCharacteristic(uuid("ff02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply { addDescriptor(cccd) }
    private val service = BluetoothGattService(UUID.fromString("8000ff00-ff00-ffff-ffff-ffffffffffff"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(ff01); addCharacteristic(ff02) }
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var down = false
    var recording = false; private set
    /** Bluetooth Rmt Ctrl off: every write is refused. */
    @Volatile var refusing = false
    /** What the phone wrote to ff01, in order. */
    val written: MutableList<List<Int>> = java.util.Collections.synchronizedList(ArrayList())

    init {
        cameras[address] = this
        // In range: the link the phone asks for is made.
        shadowOf(device).setGattConnectionInterceptor { g -> gatt = g
            shadowOf(g).addDiscoverableService(service); shadowOf(g).allowCharacteristicNotification(ff02)
            main.post { shadowOf(g).notifyConnection(address) }
        }
    }

    /** Paired with the phone before the app starts. */
    fun bonded() = apply {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter()).setBondedDevices(adapter().bondedDevices + device)
    }

    /** One advertisement, seen by every scan running. */
    fun advertise() {
        val nameAd = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val sonyAd = if (sonyData) byteArrayOf(5, 0xff.toByte(), 0x2d, 0x01, 0x03, 0x00) else byteArrayOf()
        val result = ScanResult(device, ScanRecord.parseFromBytes(nameAd + sonyAd), -50, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter().bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    fun dropLink() = shadowOf(gatt!!).notifyDisconnection(address)

    /** The camera's own REC button. */
    fun pressRec() { recording = !recording; report() }

    internal fun write(c: BluetoothGattCharacteristic, v: ByteArray): Int {
        if (refusing) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        written += v.map { it.toInt() and 0xff }
        if (c.uuid == ff01.uuid && v.size == 2 && v[0].toInt() == 1) when (v[1].toInt()) {
            0x0f -> down = true
            0x0e -> if (down) { down = false; pressRec() }
        }
        return BluetoothGatt.GATT_SUCCESS
    }

    internal fun bond() = main.postDelayed({ shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED); report() }, 1000)

    /** Notifies ff02 once the phone has enabled it. */
    private fun report() {
        val g = gatt ?: return
        if (!cccd.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        val state = byteArrayOf(0x02, 0xd5.toByte(), if (recording) 0x20 else 0x00)
        main.post { shadowOf(g).gattCallback.onCharacteristicChanged(g, ff02, state) }
    }

    companion object {
        val cameras = ConcurrentHashMap<String, BleCamera>()
        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        private fun adapter() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter

        /** The phone's side: Bluetooth on and the app's Bluetooth permissions granted. */
        fun bluetoothOn() {
            shadowOf(adapter()).setEnabled(true)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        }
    }
}

/** Robolectric's GATT client, carrying the phone's writes to the camera and its answer back. */
@Implements(BluetoothGatt::class)
class BleCameraLink : ShadowBluetoothGatt() {
    @RealObject private lateinit var real: BluetoothGatt

    /**
     * On Android the write's onCharacteristicWrite comes later on another thread, and a second
     * write while one is pending returns a busy error; here the camera's status reaches the
     * callback before this returns, and the return is always GATT_SUCCESS.
     */
    @Implementation
    override fun writeCharacteristic(c: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val status = BleCamera.cameras.getValue(real.device.address).write(c, value)
        gattCallback.onCharacteristicWrite(real, c, status)
        return BluetoothGatt.GATT_SUCCESS
    }
}

/** Robolectric's Bluetooth device: asked to bond, the camera pairs once the person accepts. */
@Implements(BluetoothDevice::class)
class BleCameraBond : ShadowBluetoothDevice() {
    @RealObject private lateinit var real: BluetoothDevice

    /**
     * Android's bonding passes through BOND_BONDING; here the state jumps straight to BOND_BONDED
     * 1000 ms later with no pairing prompt, and the result is whether that delayed post was
     * queued, or false for an address with no camera.
     */
    @Implementation
    override fun createBond(): Boolean = BleCamera.cameras[real.address]?.bond() ?: false
}
