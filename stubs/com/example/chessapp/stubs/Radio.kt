// Stand-in for the Bluetooth radio between phones, on the test class path only (registered in
// robolectric.properties). Robolectric's shadows link no two devices; these link them inside one
// process: every running advertisement reaches every running scan as a ScanResult, and an L2CAP
// connect to an advertised PSM is joined to that listening server socket, the streams crossed.
package com.example.chessapp.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

object Radio {
    private val ads = ConcurrentHashMap<AdvertisingSetCallback, AdvertiseData>()
    private val scans: MutableSet<ScanCallback> = ConcurrentHashMap.newKeySet()
    private val servers = ConcurrentHashMap<Int, BluetoothServerSocket>()
    private var owner: Any? = null

    /** The radio of the running test's application: a new test starts with an empty one. */
    @Synchronized
    fun <T> air(use: Radio.() -> T): T {
        if (owner !== RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication()
            ads.clear(); scans.clear(); servers.clear()
        }
        return use()
    }

    fun advertise(sender: AdvertisingSetCallback, data: AdvertiseData?) = air { if (data == null) ads -= sender else ads[sender] = data; scans.toList() }.forEach { deliver(it, sender, data ?: return) }

    fun scan(callback: ScanCallback, on: Boolean) = air { if (on) scans += callback else scans -= callback; if (on) ads.toMap() else emptyMap() }.forEach { (sender, data) -> deliver(callback, sender, data) }

    fun listen(server: BluetoothServerSocket) = air { (128 + servers.size).also { servers[it] = server } }

    fun server(psm: Int) = air { servers[psm] }

    /** The advertisement as received: 128-bit service data structures, from the advertiser's address. */
    private fun deliver(scan: ScanCallback, sender: AdvertisingSetCallback, data: AdvertiseData) {
        val bytes = data.serviceData.flatMap { (uuid, payload) ->
            val u = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(uuid.uuid.leastSignificantBits).putLong(uuid.uuid.mostSignificantBits).array()
            listOf((17 + payload.size).toByte(), 0x21.toByte()) + u.toList() + payload.toList()
        }.toByteArray()
        val address = "02:00:00:00:%02X:%02X".format(sender.hashCode() shr 8 and 255, sender.hashCode() and 255)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, ScanRecord.parseFromBytes(bytes), -50, System.nanoTime()))
    }
}

@Implements(BluetoothLeAdvertiser::class)
class RadioAdvertiser {
    /**
     * Only the advertise data and the callback are used: parameters, scan response and periodic
     * data are ignored. Unlike Android, onAdvertisingSetStarted is never called back.
     */
    @Implementation
    fun startAdvertisingSet(
        p: AdvertisingSetParameters, data: AdvertiseData, r: AdvertiseData?, pp: PeriodicAdvertisingParameters?, pd: AdvertiseData?, callback: AdvertisingSetCallback,
    ) = Radio.advertise(callback, data)

    @Implementation
    fun stopAdvertisingSet(callback: AdvertisingSetCallback) = Radio.advertise(callback, null)
}

@Implements(BluetoothLeScanner::class)
class RadioScanner {
    /**
     * Filters and settings are ignored, so every running advertisement is reported, where Android
     * reports only those that match the filters.
     */
    @Implementation
    fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) = Radio.scan(callback, true)

    @Implementation
    fun stopScan(callback: ScanCallback) = Radio.scan(callback, false)
}

@Implements(BluetoothServerSocket::class)
class RadioServerSocket : ShadowBluetoothServerSocket() {
    @RealObject private lateinit var real: BluetoothServerSocket
    private val channel by lazy { Radio.listen(real) }

    @Implementation
    fun getPsm() = channel
}

@Implements(BluetoothDevice::class)
class RadioDevice : ShadowBluetoothDevice() {
    @RealObject private lateinit var real: BluetoothDevice

    /**
     * On Android this call only creates the socket, and connect() fails when nobody listens. Here
     * the two ends are joined at once, and a PSM with no server throws IOException from this call.
     */
    @Implementation
    override fun createInsecureL2capChannel(psm: Int): BluetoothSocket {
        val server = Radio.server(psm) ?: throw IOException("nobody listens on PSM $psm")
        val there = Shadow.extract<ShadowBluetoothServerSocket>(server).deviceConnected(real)
        val here = super.createInsecureL2capChannel(psm)
        val a = Shadow.extract<ShadowBluetoothSocket>(here)
        val b = Shadow.extract<ShadowBluetoothSocket>(there)
        a.setOutputStream(b.inputStreamFeeder)
        b.setOutputStream(a.inputStreamFeeder)
        return here
    }
}

/** Closing one end ends the other's stream, as a dropped link does. */
@Implements(BluetoothSocket::class)
class RadioSocket : ShadowBluetoothSocket() {
    @Implementation
    override fun close() {
        runCatching { outputStream.close() }
        runCatching { inputStreamFeeder.close() }
        super.close()
    }
}
