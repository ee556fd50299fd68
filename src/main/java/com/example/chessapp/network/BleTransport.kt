/*
 * Carries presence and games over Bluetooth LE. Scan callbacks fill peers, and advertise
 * republishes the current profile and psm. host and connect each run on their own daemon thread
 * and, once a channel opens, block that thread in open while reading lines, so onLine and onState
 * run off the main thread. send and close share one single-thread executor, which keeps them in
 * call order. Without an adapter, advertise and discovery do nothing, and host or connect report
 * FAILED.
 */
package com.example.chessapp.network

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import com.example.chessapp.data.PlayerProfile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.presence.DiscoveredPeer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread

enum class ConnectionState { CONNECTING, CONNECTED, FAILED, DISCONNECTED }

object AppPermissions {
    /**
     * From API 31 the three Bluetooth permissions are needed; before that, LE scanning requires
     * fine location.
     */
    val nearby = if (Build.VERSION.SDK_INT >= 31) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * An empty array counts as all granted.
     */
    fun allGranted(context: Context, permissions: Array<String>) = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

/**
 * Bluetooth LE between phones: the own profile is advertised as service data ("id|elo|psm|name",
 * psm 0 when not hosting) in an extended advertisement, scans collect the others into [peers], and a
 * game runs one line at a time over an insecure L2CAP channel.
 */
@SuppressLint("MissingPermission")
class BleTransport(val context: Context, val profile: () -> PlayerProfile = { ProfileStore.profile }) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private val service = ParcelUuid(UUID.fromString("6f1c0e52-3b7a-4d2e-9a41-c4e5d1b2a7f3"))
    private val writer = Executors.newSingleThreadExecutor()
    private val _peers = MutableStateFlow<Map<String, DiscoveredPeer>>(emptyMap())
    val peers: StateFlow<Map<String, DiscoveredPeer>> = _peers
    // Only ever set to true here; close uses it to republish only when advertising has begun.
    private var advertising = false
    // Stays 0 while not hosting; host sets it to the listening channel's psm and close resets it.
    private var psm = 0
    private var server: BluetoothServerSocket? = null
    // It is read and written from the reader thread, the writer executor and callers, so changes
    // must be visible across threads.
    @Volatile private var socket: BluetoothSocket? = null

    private val advertiseCallback = object : AdvertisingSetCallback() {}
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // limit 4 keeps any | inside the name within the last part.
            val parts = result.scanRecord?.getServiceData(service)?.decodeToString()?.split("|", limit = 4) ?: return
            // Own advertisements and records with fewer than four fields are skipped.
            if (parts.size < 4 || parts[0] == profile().playerId) return
            val peer = DiscoveredPeer(parts[0], parts[3], parts[1].toInt(), result.device.address, parts[2].toInt(), System.currentTimeMillis())
            // Peers are keyed by player id, so a newer sighting replaces the older one and
            // refreshes lastSeenMs.
            _peers.update { it + (peer.playerId to peer) }
        }
    }

    fun advertise() {
        val le = adapter?.bluetoothLeAdvertiser ?: return
        val p = profile()
        // A running set is stopped first, so only one advertisement with the latest profile and
        // psm is live.
        if (advertising) le.stopAdvertisingSet(advertiseCallback)
        advertising = true
        // Extended (non-legacy) mode lets the payload exceed the legacy 31-byte limit. The set is
        // neither connectable nor scannable, so games connect through the advertised psm instead.
        le.startAdvertisingSet(
            AdvertisingSetParameters.Builder().setLegacyMode(false).setConnectable(false).setScannable(false).build(),
            AdvertiseData.Builder().addServiceData(service, "${p.playerId}|${p.elo}|$psm|${p.name}".toByteArray()).build(),
            null, null, null, advertiseCallback,
        )
    }

    /** Scans anew: the peers found before are cleared. */
    fun startDiscovery() {
        _peers.value = emptyMap()
        // The filter matches any advertisement carrying service data for this UUID, whatever its
        // bytes. The scan is non-legacy so that extended advertisements are reported.
        adapter?.bluetoothLeScanner?.startScan(
            listOf(ScanFilter.Builder().setServiceData(service, byteArrayOf(), byteArrayOf()).build()),
            ScanSettings.Builder().setLegacy(false).build(), scanCallback,
        )
    }

    fun stopDiscovery() {
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /** Listens for one opponent and advertises the channel's PSM while waiting. */
    fun host(onLine: (String) -> Unit, onState: (ConnectionState) -> Unit) = thread(isDaemon = true) {
        runCatching {
            // The listening socket is kept in server so that close can end a pending accept.
            val s = adapter!!.listenUsingInsecureL2capChannel()
            server = s
            psm = s.psm
            // Republishing lets scanning peers read the new psm and connect.
            advertise()
            // Blocks until one opponent connects.
            s.accept()
        }.onSuccess { open(it, onLine, onState) }.onFailure { onState(ConnectionState.FAILED) }
    }

    fun connect(peer: DiscoveredPeer, onLine: (String) -> Unit, onState: (ConnectionState) -> Unit) = thread(isDaemon = true) {
        // Uses the psm the peer advertised; any failure, including a missing adapter, reports
        // FAILED.
        runCatching { adapter!!.getRemoteDevice(peer.address).createInsecureL2capChannel(peer.psm).apply { connect() } }
            .onSuccess { open(it, onLine, onState) }.onFailure { onState(ConnectionState.FAILED) }
    }

    // Runs on the host or connect thread and blocks it while lines arrive; each line reaches
    // onLine without its newline.
    private fun open(s: BluetoothSocket, onLine: (String) -> Unit, onState: (ConnectionState) -> Unit) {
        socket = s
        onState(ConnectionState.CONNECTED)
        runCatching { s.inputStream.bufferedReader().forEachLine(onLine) }
        // close clears socket before closing it, so a local close reports nothing. Only a remote
        // end or a read error seen while this socket is still current reports DISCONNECTED.
        if (socket === s) onState(ConnectionState.DISCONNECTED)
    }

    fun send(line: String) = writer.execute {
        // Lines are newline-terminated text; a send with no open socket, and any write error, is
        // dropped.
        runCatching { socket?.outputStream?.run { write("$line\n".toByteArray()); flush() } }
    }

    /** Ends the game's channel after the lines already sent, and stops advertising a PSM. */
    fun close() = writer.execute {
        // The socket is cleared before it is closed, so open sees the close as local.
        val s = socket
        socket = null
        runCatching { s?.close() }
        runCatching { server?.close() }
        server = null
        psm = 0
        // Republishes with psm 0 so peers no longer see this device as hosting.
        if (advertising) advertise()
    }
}
