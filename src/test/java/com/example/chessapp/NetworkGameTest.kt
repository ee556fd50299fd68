/*
 * Plays networked games between view models in one Robolectric process over the Bluetooth LE
 * transport, with the test radio linking the two phones. In setUp the host view model starts a
 * game. A second transport then discovers it, and either a second view model joins or the test
 * writes raw hello lines to the host's L2CAP channel. Messages cross on background streams, so
 * every check polls with until, which idles the main looper between tries.
 */
package com.example.chessapp

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.PlayerProfile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.viewmodel.GameViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * Polls up to 1000 times, about ten seconds plus idling. Before each check it runs posted
 * main-thread work so updates reach uiState. It returns at the first true result and fails the
 * test otherwise.
 */
fun until(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** Bluetooth on and the nearby permissions granted, as on a phone that allowed them. */
fun radioOn(app: Application) {
    shadowOf(app).grantPermissions(*AppPermissions.nearby)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
}

@RunWith(RobolectricTestRunner::class)
class NetworkGameTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = GameViewModel()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        radioOn(app)
        // Both stores are initialized before any game: the join adds the opponent to friends, and
        // the agreed draw changes the saved Elo.
        FriendsStore.init(app)
        ProfileStore.init(app)
        // A null peer makes this view model the host. It waits for a joiner rather than
        // connecting.
        host.startNetworkGame(BleTransport(app), null)
    }

    /** A second phone's transport, which finds the host's game. */
    private fun secondPhone(profile: PlayerProfile) = BleTransport(app) { profile }.run {
        startDiscovery()
        // A positive PSM shows the host's advertisement has carried the channel number that the
        // join connects to.
        until { peers.value.values.any { it.psm > 0 } }
        this to peers.value.values.first()
    }

    @Test
    fun hostAndJoinerPlayDrawChatAndLeave() {
        val joiner = GameViewModel()
        val (ble, peer) = secondPhone(PlayerProfile("joiner", "Jo", 1300))
        joiner.startNetworkGame(ble, peer)
        until { host.uiState.value.gameStarted && joiner.uiState.value.gameStarted }
        assertEquals("Jo", host.uiState.value.opponentProfile?.name)
        // The joiner plays Black, so the host, as White, makes the first move.
        assertEquals(PieceColor.BLACK, joiner.uiState.value.myColor)
        listOf("e2", "e4").forEach { host.onSquareClicked(sq(it)) }
        // Black to move on the joiner's board shows that the host's e2-e4 has arrived.
        until { joiner.uiState.value.board.sideToMove == PieceColor.BLACK }
        assertTrue(FriendsStore.list().any { it.userId == "joiner" })

        joiner.offerDraw()
        until { host.uiState.value.drawOfferFromOpponent }
        host.respondToDrawOffer(false)
        // The refused offer must clear the joiner's pending flag before chat and a second offer
        // are tried.
        until { !joiner.uiState.value.drawOfferSentByMe }
        joiner.sendChatMessage("hi")
        until { host.uiState.value.unreadChatCount == 1 }
        assertEquals("hi", host.uiState.value.chatMessages.single().text)
        joiner.offerDraw()
        until { host.uiState.value.drawOfferFromOpponent }
        val elo = ProfileStore.profile.elo
        host.respondToDrawOffer(true)
        until { joiner.uiState.value.status == GameStatus.DRAW_AGREEMENT }
        // Any change passes: the test checks that an agreed draw is rated, not by how much.
        assertTrue(ProfileStore.profile.elo != elo)
        // The joiner's game screen is shown so that leaving goes through its dialog; the host then
        // sees the opponent leave.
        rule.runOnUiThread { rule.activity.setContent { GameScreen(joiner) {} } }
        // Matching inside a dialog skips any other Back to menu text beneath it.
        rule.onNode(hasText("Back to menu") and hasAnyAncestor(isDialog())).performClick()
        until { host.uiState.value.opponentLeft }
    }

    @Test
    fun trustOfHelloLines() {
        val (_, peer) = secondPhone(PlayerProfile("raw", "Raw", 1200))
        // Connects straight to the host's advertised channel with no view model, so hello lines
        // can be written by hand.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(peer.address).createInsecureL2capChannel(peer.psm).apply { connect() }
        fun hello(id: String, key: String?, sig: String?, check: (com.example.chessapp.viewmodel.GameUiState) -> Boolean) {
            // Each hello is one JSON line. A null key or sig leaves that field out, because
            // JSONObject.put with a null value removes the name.
            socket.outputStream.write("${JSONObject().put("t", "hello").put("id", id).put("name", "P").put("elo", 1200).put("key", key).put("sig", sig)}\n".toByteArray())
            until { host.uiState.value.opponentProfile?.playerId == id && check(host.uiState.value) }
        }
        val key = ProfileStore.publicKey
        // Signed with this device's own profile key over id|name|elo, the first hello from p2
        // verifies and is offered as a new fingerprint, which is then stored as trusted for p2.
        hello("p2", key, ProfileStore.sign("p2|P|1200")) { !it.opponentUnverified && it.newPeerFingerprint == ProfileStore.fingerprint(key) }
        assertEquals(ProfileStore.fingerprint(key), ProfileStore.trustedFingerprint("p2"))
        // A hello with no key or signature leaves the player unverified but not untrusted.
        hello("p3", null, null) { it.opponentUnverified && !it.opponentUntrusted }
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(other.private); update("p2|P|1200".toByteArray()); sign() }
        val enc = Base64.getEncoder()
        // A valid signature by a different key for the already trusted p2 gives untrusted. The
        // signature verifies, but its fingerprint differs from the stored one, so no new
        // fingerprint is offered.
        hello("p2", enc.encodeToString(other.public.encoded), enc.encodeToString(sig)) { it.opponentUntrusted && !it.opponentUnverified && it.newPeerFingerprint == null }
    }
}
