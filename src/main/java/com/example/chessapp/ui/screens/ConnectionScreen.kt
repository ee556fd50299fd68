/*
 * Lists nearby hosts from BleTransport and lets the user host a game or join one. Discovery starts
 * when the screen enters composition: at once if the nearby permissions are held, otherwise only
 * after the explanation dialog and a granted request. The list follows ble.peers as state, so it
 * redraws whenever that flow emits.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.presence.DiscoveredPeer
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester

/** Nearby hosted games to join while shown, and hosting one. */
@Composable
fun ConnectionScreen(ble: BleTransport, onBack: () -> Unit, onHost: () -> Unit, onJoin: (DiscoveredPeer) -> Unit) {
    val context = LocalContext.current
    val requestNearbyPermissions = rememberPermissionRequester(
        AppPermissions.nearby, stringResource(R.string.mesh_permission_title), stringResource(R.string.mesh_permission_text),
    ) { granted -> if (granted) ble.startDiscovery() }
    DisposableEffect(ble) {
        // A denied request leaves discovery off, and nothing asks again while the screen stays
        // shown.
        if (AppPermissions.allGranted(context, AppPermissions.nearby)) ble.startDiscovery() else requestNearbyPermissions()
        // DisposableEffect must end with a dispose result; this call supplies it, and it runs when
        // the screen leaves composition or ble changes.
        ConnectionScreenStopDiscoveryEffect(ble)
    }
    val peers by ble.peers.collectAsState()
    // Only peers with a positive psm are listed; all others, zero included, are dropped before
    // sorting.
    val hosts = peers.values.filter { it.psm > 0 }.sortedWith(ConnectionScreenSortByNameComparator())

    GlassScaffold(stringResource(R.string.play_nearby), onBack) {
        GlassButton(onClick = onHost, modifier = Modifier.fillMaxWidth(), content = connectionWaitButtonContent)
        // The card loop below draws nothing for an empty list, so this line is the only feedback
        // then.
        if (hosts.isEmpty()) Text(stringResource(R.string.players_none), color = Color.White.copy(alpha = 0.65f))
        hosts.forEach { p ->
            GlassCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // null always draws the plain fallback circle.
                    AvatarCircle(null, 40.dp)
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                        Text(stringResource(R.string.friends_rating, p.elo), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                    }
                    GlassButton(onClick = { onJoin(p) }, content = connectionPlayButtonContent)
                }
            }
        }
    }
}
