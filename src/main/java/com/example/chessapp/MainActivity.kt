/*
 * Runs the app's single activity: it readies the friends and profile stores, builds or reuses one
 * LocalPresence for the process, and shows a Compose screen switcher driven by one saved Screen
 * value. Every game path goes through the activity's GameViewModel. Each play action first calls a
 * start method on it and only then switches to GAME. Leaving any screen with system back ends a
 * network game before returning home.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.presence.LocalPresence
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.viewmodel.GameViewModel

/**
 * The screens App can show; HOME is the start screen and the only one where system back is not
 * intercepted.
 */
enum class Screen { HOME, LOCAL_SETUP, GAME, FRIENDS, CONNECTION, ACCOUNT }

class MainActivity : ComponentActivity() {
    private val gameViewModel: GameViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores keep lateinit prefs, so they must be initialised here before any screen
        // reads them.
        FriendsStore.init(this)
        ProfileStore.init(this)
        // One transport and presence for the process
        val presence = shared?.takeIf { it.ble.context === applicationContext } ?: LocalPresence(BleTransport(applicationContext)).also {
            shared = it
            if (AppPermissions.allGranted(this, AppPermissions.nearby)) it.start()
        }
        setContent { MaterialTheme(darkColorScheme(primary = ChessGreen)) { App(presence) } }
    }

    @Composable
    private fun App(presence: LocalPresence) {
        // Saved across recreation, so a rotation returns to the same screen while the view model
        // keeps the game itself.
        var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
        val home = { screen = Screen.HOME }
        val friends = { screen = Screen.FRIENDS }
        val settings = { screen = Screen.ACCOUNT }
        // Runs the given start call first, so the game is set up before GameScreen is first
        // composed.
        val play = { start: () -> Unit -> start(); screen = Screen.GAME }
        // Enabled only off the home screen; on HOME the back press falls through to the default
        // behaviour.
        BackHandler(screen != Screen.HOME) {
            gameViewModel.leaveNetworkGame()
            home()
        }
        when (screen) {
            // The home tab's own click does nothing because HOME is already showing.
            Screen.HOME -> GlassScaffold(stringResource(R.string.app_name), null, bottomBar = { AppBottomBar(BottomTab.HOME, {}, friends, settings) }) {
                listOf(
                    R.string.play_vs_ai to { play(gameViewModel::startVsAi) },
                    R.string.vsplayer_same_device to { screen = Screen.LOCAL_SETUP },
                    R.string.play_nearby to { screen = Screen.CONNECTION },
                ).forEach { (label, onClick) -> GlassButton(onClick, Modifier.fillMaxWidth()) { Text(stringResource(label)) } }
            }
            Screen.LOCAL_SETUP -> LocalPlaySetupScreen(home) { tc, color -> play { gameViewModel.startLocalGame(tc, color) } }
            Screen.GAME -> GameScreen(gameViewModel, home)
            Screen.FRIENDS -> FriendsScreen(presence, home, home, settings)
            // The first callback starts a network game with null and the trailing one with the
            // value ConnectionScreen hands back; both go through play.
            Screen.CONNECTION -> ConnectionScreen(presence.ble, home, { play { gameViewModel.startNetworkGame(presence.ble, null) } }) {
                play { gameViewModel.startNetworkGame(presence.ble, it) }
            }
            Screen.ACCOUNT -> AccountScreen(home, friends)
        }
    }

    companion object {
        /**
         * Process-wide, so it outlives each activity instance; onCreate fills it on first use.
         */
        private var shared: LocalPresence? = null
    }
}
