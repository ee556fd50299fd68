/*
 * Ends BLE peer discovery when the owning Compose effect is disposed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chessapp.network.BleTransport

class ConnectionScreenStopDiscoveryEffect(
    private val ble: BleTransport,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        ble.stopDiscovery()
    }
}
