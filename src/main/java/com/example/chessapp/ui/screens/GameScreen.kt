/*
 * Renders one game from GameViewModel's uiState: connection and trust notices, both clocks, the
 * board, the turn line, the network controls and a set of overlay dialogs. Taps and buttons call
 * view-model methods directly, and the screen keeps no game state of its own beyond whether the
 * chat dialog is open. The dialogs are drawn after the scaffold and each depends on its own flag
 * in the state, so several can be on screen together, for instance the game-over dialog and a
 * rematch offer.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

/**
 * 365 × 86,400 = 31,536,000 seconds, one non-leap year; a clock at or above this shows the
 * infinity sign instead of minutes.
 */
private const val NO_LIMIT_THRESHOLD_SECONDS = 31_536_000L

/**
 * Leaving through the bottom button or the game-over dialog runs back, which calls
 * leaveNetworkGame before onExit in every mode, not only in network games.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, onExit: () -> Unit) {
    // Zurück aus dem Spiel beendet auch eine laufende Netzwerkpartie
    val back = { viewModel.leaveNetworkGame(); onExit() }
    // collectAsState recomposes the screen on each new GameUiState, and everything below reads
    // from this one value, so the board, clocks and dialogs of a frame come from the same state.
    val state by viewModel.uiState.collectAsState()
    // Plain remember, so an open chat dialog closes again if the screen leaves composition or the
    // activity is recreated.
    var showChat by remember { mutableStateOf(false) }

    GlassScaffold("", null) {
        // The connection line appears only in network games; CONNECTED shows nothing.
        if (state.mode == GameMode.VS_PLAYER_NETWORK) {
            when (state.connectionState) {
                ConnectionState.CONNECTING -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White)
                    Text(stringResource(R.string.connecting_to_opponent), color = Color.White, style = MaterialTheme.typography.titleMedium)
                }
                ConnectionState.FAILED -> Text(
                    stringResource(R.string.connection_failed),
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.titleMedium
                )
                // A disconnect is reported only after the game has started; before that this state
                // shows nothing.
                ConnectionState.DISCONNECTED ->
                    if (state.gameStarted) {
                        Text(
                            stringResource(R.string.connection_lost),
                            color = Color(0xFFFF6B6B),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                ConnectionState.CONNECTED -> {}
            }
        }
        // Without an opponentProfile the whole row is skipped; with one, the avatar falls back to
        // the plain circle when avatarBase64 is null or unreadable.
        state.opponentProfile?.let { p ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AvatarCircle(p.avatarBase64, 32.dp)
                Column {
                    Text(p.name, color = Color.White, style = MaterialTheme.typography.titleSmall)
                    Text(
                        stringResource(R.string.friends_elo_value, p.elo),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // Resolved once here for the clock labels; GameOverDialog resolves its own copies for the
        // result text.
        val whiteName = stringResource(R.string.color_white)
        val blackName = stringResource(R.string.color_black)
        // Impersonation takes precedence, so an untrusted opponent never also gets the unverified
        // notice.
        if (state.opponentUntrusted) {
            Text(
                stringResource(R.string.trust_impersonation),
                color = Color(0xFFFF6B6B),
                style = MaterialTheme.typography.bodyMedium
            )
        } else if (state.opponentUnverified) {
            Text(
                stringResource(R.string.trust_unverified),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The first-meeting notice is independent of the two notices above and can appear together
        // with either.
        state.newPeerFingerprint?.let { fp ->
            Text(
                stringResource(R.string.trust_first_meeting, fp),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A null clockState hides both chips, so a game without clocks shows no row at all.
        state.clockState?.let { clock ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Black is always on the left and White on the right, whichever way the board is
                // turned. The running side is drawn larger and brighter.
                ClockChip(blackName, clock.blackMillis, clock.running == PieceColor.BLACK)
                ClockChip(whiteName, clock.whiteMillis, clock.running == PieceColor.WHITE)
            }
        }

        // The check test, ChessBoardView and the turn line all read this same board, so they agree
        // on the side to move.
        val board = state.board
        // Feld des Königs der Seite am Zug, falls dieser im Schach steht
        val checkedSquare = if (ChessEngine.isInCheck(board, board.sideToMove)) {
            board.kingSquare(board.sideToMove)
        } else {
            null
        }

        // The board is flipped only when myColor is BLACK. Taps are accepted only while the game
        // is ongoing, no promotion choice is open and, in network games, the link is CONNECTED; a
        // network game still CONNECTING therefore shows its board but ignores every tap.
        ChessBoardView(
            board = board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            checkedKingSquare = checkedSquare,
            flipped = state.myColor == PieceColor.BLACK,
            onSquareClick = viewModel::onSquareClicked,
            lastMove = state.lastMove,
            interactionEnabled = state.status == GameStatus.ONGOING && state.pendingPromotion == null &&
                (state.mode != GameMode.VS_PLAYER_NETWORK || state.connectionState == ConnectionState.CONNECTED)
        )

        // The turn line and the check notice belong to running games only; once status leaves
        // ONGOING the result appears in GameOverDialog instead.
        if (state.status == GameStatus.ONGOING) {
            // The AI notice takes priority over every other text. Local games name the colour to
            // move, and all other modes compare it with myColor.
            val turnText = when {
                state.aiThinking -> stringResource(R.string.ai_thinking)
                state.mode == GameMode.VS_PLAYER_LOCAL ->
                    if (state.board.sideToMove == PieceColor.WHITE) stringResource(R.string.turn_white)
                    else stringResource(R.string.turn_black)
                else -> if (state.board.sideToMove == state.myColor) stringResource(R.string.your_turn)
                else stringResource(R.string.opponent_turn)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The spinner goes with the same aiThinking flag that chose the ai_thinking text
                // above, so the two always appear together.
                if (state.aiThinking) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White)
                }
                Text(
                    text = turnText,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Reuses checkedSquare, so the notice shows exactly when the side to move is in check
            // and no second engine call is made.
            if (checkedSquare != null) {
                Text(
                    text = stringResource(R.string.check_indicator),
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // Draw, resign and chat controls exist only in ongoing network games; when the game ends,
        // the chat button disappears with them.
        if (state.mode == GameMode.VS_PLAYER_NETWORK && state.status == GameStatus.ONGOING) {
            // Both buttons carry weight 1f, so they split the row evenly whatever their text.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while drawOfferSentByMe is set, so the offer cannot be repeated while
                // one is pending.
                GlassOutlinedButton(enabled = !state.drawOfferSentByMe, modifier = Modifier.weight(1f), onClick = { viewModel.offerDraw() }) {
                    Text(
                        if (state.drawOfferSentByMe) stringResource(R.string.draw_offer_waiting) else stringResource(R.string.offer_draw),
                        color = Color.White
                    )
                }
                // One tap resigns at once; no confirmation is asked here.
                GlassOutlinedButton(modifier = Modifier.weight(1f), onClick = { viewModel.resign() }) {
                    Text(stringResource(R.string.resign), color = Color.White)
                }
            }
            // Marks the chat read before opening it, so the unread badge clears as the dialog
            // appears.
            ChatButton(state.unreadChatCount) { viewModel.markChatRead(); showChat = true }
        }

        // Shown in every mode and status, so a game can always be left, even while connecting or
        // after a failed connection.
        GlassButton(modifier = Modifier.fillMaxWidth(), onClick = back) {
            Text(stringResource(R.string.back_to_menu))
        }
    }

    // The piece choices use the colour of the side to move.
    state.pendingPromotion?.let {
        // The pending value itself is not passed on; the dialog stays as long as pendingPromotion
        // is non-null, and its choice or cancel goes to the view model.
        PromotionDialog(state.board.sideToMove, viewModel::choosePromotion, viewModel::cancelPromotion)
    }
    // Both answers go through respondToDrawOffer, with true for accepting and false for declining.
    if (state.drawOfferFromOpponent) {
        IncomingDrawOfferDialog(onAccept = { viewModel.respondToDrawOffer(true) }, onDecline = { viewModel.respondToDrawOffer(false) })
    }
    // ChatDialog gets the whole message list and both send methods; its close callback only hides
    // the dialog, since markChatRead already ran when it was opened.
    if (showChat) {
        ChatDialog(state.chatMessages, viewModel::sendChatMessage, viewModel::sendChatImage) { showChat = false }
    }
    // Any status other than ONGOING opens the result dialog, so it appears as soon as the game
    // ends, over the board and the back button.
    if (state.status != GameStatus.ONGOING) {
        // Both rematch callbacks are passed in every mode, and GameOverDialog decides from the
        // mode which of them, if any, gets a button; status here is the same value as
        // state.status.
        GameOverDialog(
            status = state.status,
            state = state,
            onRematch = { viewModel.rematchVsAi() },
            onExit = back,
            onOfferRematch = { viewModel.offerRematch() }
        )
    }
    if (state.opponentLeft) {
        // Passes onExit itself rather than back, so leaving from this dialog does not call
        // leaveNetworkGame.
        OpponentLeftDialog(onExit = onExit)
    }
    // Depends only on rematchOfferFromOpponent, so it can appear while the game-over dialog is
    // still shown.
    if (state.rematchOfferFromOpponent) {
        RematchOfferDialog(onAccept = { viewModel.acceptRematch() }, onDecline = { viewModel.declineRematch() })
    }
}

/** Gegner hat das Online-Spiel verlassen: Hinweis + Zurück zum Menü. */
@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    // The same rounded glass panel, border and 20 dp padding is built in each of the four dialogs
    // of this screen.
    val shape = RoundedCornerShape(uiCornerRadius)
    // Dismissing by back press or by tapping outside leaves the game, the same as the button.
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(stringResource(R.string.opponent_left_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.opponent_left_text), color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge)
            GlassOutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = onExit) {
                Text(stringResource(R.string.back_to_menu))
            }
        }
    }
}

/**
 * Asks whether to accept the opponent's rematch; accepting and declining are left entirely to the
 * caller's callbacks.
 */
@Composable
private fun RematchOfferDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Dismissing the dialog counts as declining the rematch.
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(stringResource(R.string.rematch_offer_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.rematch_offer_text), color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge)
            GlassButton(modifier = Modifier.fillMaxWidth(), onClick = onAccept) { Text(stringResource(R.string.rematch_accept)) }
            GlassOutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = onDecline) { Text(stringResource(R.string.not_now)) }
        }
    }
}

/** Chat-Button mit Zähler für ungelesene Nachrichten. */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    // TopStart is only the default; the badge overrides it with TopEnd, so it sits on the right
    // corner of the full-width button.
    Box(contentAlignment = Alignment.TopStart) {
        GlassOutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
            Text(stringResource(R.string.chat_button), color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        // The badge is hidden at zero and below; larger counts are drawn uncapped inside the 20 dp
        // circle.
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(ChessGreen),
                contentAlignment = Alignment.Center
            ) {
                Text(unreadCount.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Shows the opponent's draw offer with accept and decline side by side, each taking half of the
 * row through weight 1f.
 */
@Composable
private fun IncomingDrawOfferDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // Dismissing the dialog counts as declining the draw.
    Dialog(onDismissRequest = onDecline) {
        // Here the shape is built inside the Dialog content, unlike in the two dialogs above; the
        // panel looks the same.
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.draw_offer_received_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.draw_offer_received_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassButton(modifier = Modifier.weight(1f), onClick = onAccept) {
                    Text(stringResource(R.string.accept))
                }
                GlassOutlinedButton(modifier = Modifier.weight(1f), onClick = onDecline) {
                    Text(stringResource(R.string.decline))
                }
            }
        }
    }
}

/**
 * Turns the final status into a result line, using the side fields of state to name winners, and
 * adds a mode-dependent rematch action before the back button; onOfferRematch defaults to doing
 * nothing.
 */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    state: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    onOfferRematch: () -> Unit = {}
) {
    // Resolved again here because GameScreen's copies are local to its scaffold content.
    val whiteName = stringResource(R.string.color_white)
    val blackName = stringResource(R.string.color_black)
    // Used as an expression, this when must cover every GameStatus, so a new status does not
    // compile until it gets a message here.
    val message = when (status) {
        GameStatus.CHECKMATE -> {
            // Checkmate leaves the mated side to move, so the winner is the other colour: Black to
            // move means White won.
            stringResource(R.string.checkmate_winner, if (state.board.sideToMove == PieceColor.WHITE) blackName else whiteName)
        }
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        // The winner is the side opposite timedOutSide; any value other than WHITE, null included,
        // names White.
        GameStatus.TIMEOUT -> stringResource(
            R.string.timeout_winner,
            if (state.timedOutSide == PieceColor.WHITE) blackName else whiteName
        )
        // As with timeouts, any resignedSide other than WHITE, null included, names White as
        // winner.
        GameStatus.RESIGNATION -> stringResource(
            R.string.resignation_winner,
            if (state.resignedSide == PieceColor.WHITE) blackName else whiteName
        )
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // Returns before the Dialog, so an ongoing game draws nothing here even though the caller
        // already checks the status.
        GameStatus.ONGOING -> return
    }
    // Dismissing the game-over dialog exits to the menu.
    Dialog(onDismissRequest = onExit) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The title is the same for every result; only the message line below differs.
            Text(stringResource(R.string.game_over_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(message, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge)
            // Gegen die KI: direkt eine neue Partie
            if (state.mode == GameMode.VS_AI) {
                // In AI games the rematch starts at once. Local games, and network games the
                // opponent has left, get only the back button.
                GlassButton(modifier = Modifier.fillMaxWidth(), onClick = onRematch) {
                    Text(stringResource(R.string.rematch_ai), color = Color.White, style = MaterialTheme.typography.titleMedium)
                }
            } else if (state.mode == GameMode.VS_PLAYER_NETWORK && !state.opponentLeft) {
                // Online: Revanche anbieten, der Gegner muss annehmen
                if (state.rematchOfferedByMe) {
                    // Replaces the offer button, so a rematch cannot be offered twice.
                    Text(stringResource(R.string.rematch_waiting), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium)
                } else {
                    GlassButton(modifier = Modifier.fillMaxWidth(), onClick = onOfferRematch) {
                        Text(stringResource(R.string.rematch_offer), color = Color.White, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            // Runs the onExit given by GameScreen, which is back, so this also calls
            // leaveNetworkGame.
            GlassOutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = onExit) {
                Text(stringResource(R.string.back_to_menu), color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Formats one side's remaining time as the label, a colon and minutes:seconds, larger and fully
 * white when highlighted. For example 300,000 ms gives 300 s, which is below the threshold and
 * shows as 5:00.
 */
@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    // Integer division truncates, so 65,999 ms shows as 1:05 and the last 999 ms show as 0:00.
    val seconds = millis / 1000
    // Ab etwa einem Jahr Restzeit gilt die Uhr als unbegrenzt und zeigt ein Unendlichkeitszeichen.
    val time = if (seconds >= NO_LIMIT_THRESHOLD_SECONDS) {
        "$label: \u221e"
    } else {
        // Minutes are not split into hours: 5,400 s shows as 90:00.
        val m = seconds / 60
        // %02d pads the seconds to two digits: 61 s gives m = 1 and s = 1 and shows as 1:01.
        val s = seconds % 60
        "$label: %d:%02d".format(m, s)
    }
    GlassCard {
        Text(
            text = time,
            color = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f),
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
        )
    }
}
