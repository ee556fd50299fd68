/*
 * Starts advertising and scanning together over one BleTransport and judges who is present by each
 * peer's last sighting time.
 */
package com.example.chessapp.presence

import com.example.chessapp.network.BleTransport

data class DiscoveredPeer(val playerId: String, val name: String, val elo: Int, val address: String, val psm: Int, val lastSeenMs: Long)

/** Who is near: the own profile advertised, the others scanned. */
class LocalPresence(val ble: BleTransport) {
    val peers get() = ble.peers

    fun start() {
        ble.advertise()
        ble.startDiscovery()
    }

    fun refresh() {
        // Stopping first lets startDiscovery clear old peers and scan again with the same
        // callback.
        ble.stopDiscovery()
        ble.startDiscovery()
    }

    /**
     * Online means seen within the last 60 seconds; unknown ids count as offline.
     */
    fun isOnline(userId: String) = peers.value[userId]?.let { System.currentTimeMillis() - it.lastSeenMs < 60_000 } ?: false
}
