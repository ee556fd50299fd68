/*
 * Runs one chess game at a time in any of three modes and keeps everything visible in a single
 * GameUiState flow that is replaced through copy. A board click goes through onSquareClicked to
 * play. play applies the move with ChessEngine, updates the clock, sends own moves in network
 * games, and then either ends the game or asks ChessAi for a reply. Network games exchange JSON
 * lines over BleTransport, tagged by a "t" field. A signed hello starts the game, and moves,
 * draws, chat, rematches and leaving follow it. A finished network game changes the player's own
 * Elo in ProfileStore.
 */
package com.example.chessapp.viewmodel

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.clock.ClockState
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.PlayerProfile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessAi
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.presence.DiscoveredPeer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.roundToInt

enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK }

/**
 * Own messages set either text or image; received ones turn empty fields into null.
 */
data class ChatMessage(val fromMe: Boolean, val text: String? = null, val imageBase64: String? = null)

/**
 * Immutable snapshot of everything the screen shows; each change replaces it with a copy, and
 * rematch rebuilds it from defaults, keeping only mode, colour, connection, opponent and chat.
 */
data class GameUiState(
    val mode: GameMode = GameMode.VS_AI,
    val board: Board = Board.initial,
    val myColor: PieceColor = PieceColor.WHITE,
    val status: GameStatus = GameStatus.ONGOING,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: Set<Int> = emptySet(),
    val lastMove: Move? = null,
    val pendingPromotion: Move? = null,
    val aiThinking: Boolean = false,
    val clockState: ClockState? = null,
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val connectionState: ConnectionState = ConnectionState.CONNECTING,
    val gameStarted: Boolean = false,
    val opponentProfile: PlayerProfile? = null,
    val opponentUnverified: Boolean = false,
    val opponentUntrusted: Boolean = false,
    val newPeerFingerprint: String? = null,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(),
    val unreadChatCount: Int = 0,
    val rematchOfferedByMe: Boolean = false,
    val rematchOfferFromOpponent: Boolean = false,
    val opponentLeft: Boolean = false,
)

class GameViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState
    /**
     * Read only by play, for the increment, and only while a clock exists.
     */
    private var timeControl = TimeControl.NO_LIMIT
    /**
     * Loop that runs the local game's clock; start cancels it, so a new game never inherits an old
     * loop.
     */
    private var clockJob: Job? = null
    /**
     * Set only for network games and cleared by leaveNetworkGame; send does nothing while it is
     * null.
     */
    private var ble: BleTransport? = null

    fun startVsAi() = start(GameUiState())

    fun rematchVsAi() = startVsAi()

    /** Both sides move on this device; [color] turns the board. */
    fun startLocalGame(timeControl: TimeControl, color: PieceColor) {
        // Stored before start so that play can add this control's increment after each move.
        this.timeControl = timeControl
        start(GameUiState(mode = GameMode.VS_PLAYER_LOCAL, myColor = color,
            clockState = ClockState(timeControl.initialMillis, timeControl.initialMillis, PieceColor.WHITE)))
        // Polls about every 100 ms but charges the measured elapsed time instead of a flat 100, so
        // late wake-ups do not slow the clock; the loop stops once the status leaves ONGOING.
        clockJob = viewModelScope.launch {
            var last = SystemClock.elapsedRealtime()
            while (_uiState.value.status == GameStatus.ONGOING) {
                delay(100)
                val now = SystemClock.elapsedRealtime()
                tick(now - last)
                last = now
            }
        }
    }

    /** Hosts when [peer] is null (playing White), else joins the peer's game (playing Black). */
    fun startNetworkGame(transport: BleTransport, peer: DiscoveredPeer?) {
        ble = transport
        start(GameUiState(mode = GameMode.VS_PLAYER_NETWORK, myColor = if (peer == null) PieceColor.WHITE else PieceColor.BLACK))
        // Transport callbacks relaunch in viewModelScope, so message handling and state changes
        // run on its main dispatcher rather than the transport's thread.
        val onLine = { line: String -> viewModelScope.launch { receive(JSONObject(line)) }; Unit }
        val onState = { c: ConnectionState -> viewModelScope.launch { onConnection(c) }; Unit }
        if (peer == null) transport.host(onLine, onState) else transport.connect(peer, onLine, onState)
    }

    private fun start(state: GameUiState) {
        // Cancelling first stops any running local clock before the state is replaced.
        clockJob?.cancel()
        _uiState.value = state
    }

    private fun tick(ms: Long) = _uiState.update { s ->
        val c = s.clockState
        // Does nothing without a clock, with a stopped clock, or after the game has ended.
        if (c?.running == null || s.status != GameStatus.ONGOING) return@update s
        val white = c.running == PieceColor.WHITE
        val left = (if (white) c.whiteMillis else c.blackMillis) - ms
        val clock = if (white) c.copy(whiteMillis = maxOf(0, left)) else c.copy(blackMillis = maxOf(0, left))
        // Example: White has 1 000 ms and a tick of 1 200 ms arrives, so left = -200; the clock is
        // clamped to 0 and stopped, and the game ends as TIMEOUT with White as timedOutSide.
        if (left > 0) s.copy(clockState = clock) else s.copy(clockState = clock.copy(running = null), status = GameStatus.TIMEOUT, timedOutSide = c.running)
    }

    fun onSquareClicked(square: Int) {
        val s = _uiState.value
        // Ignores clicks after the game ends, while the AI is searching, or while a promotion
        // choice is open.
        if (s.status != GameStatus.ONGOING || s.aiThinking || s.pendingPromotion != null) return
        // In local play either side may move; in the other modes only the player's own colour may.
        if (s.mode != GameMode.VS_PLAYER_LOCAL && s.board.sideToMove != s.myColor) return
        val from = s.selectedSquare
        // A click on a highlighted target makes the move; any other click either selects a piece
        // of the side to move or clears the selection.
        if (from != null && square in s.legalTargetsFromSelected) {
            val move = Move(from, square)
            // Squares count from a1 = 0, so square / 8 is the rank index. A pawn reaching index 0
            // or 7 waits for choosePromotion: e7 (52) to e8 (60) gives 60 / 8 = 7.
            val promotes = s.board.squares[from]?.type == PieceType.PAWN && (square / 8 == 0 || square / 8 == 7)
            if (promotes) _uiState.update { it.copy(pendingPromotion = move) } else play(move, true)
        } else if (s.board.squares[square]?.color == s.board.sideToMove) {
            // Targets are kept as plain squares, so the four promotion moves to one square
            // collapse into a single entry.
            _uiState.update { it.copy(selectedSquare = square, legalTargetsFromSelected = ChessEngine.legalMovesFrom(s.board, square).map { m -> m.to }.toSet()) }
        } else {
            _uiState.update { it.copy(selectedSquare = null, legalTargetsFromSelected = emptySet()) }
        }
    }

    fun choosePromotion(type: PieceType) {
        // Does nothing when no promotion is pending.
        _uiState.value.pendingPromotion?.let { play(it.copy(promotion = type), true) }
    }

    fun cancelPromotion() = _uiState.update { it.copy(pendingPromotion = null, selectedSquare = null, legalTargetsFromSelected = emptySet()) }

    private fun play(move: Move, mine: Boolean) {
        val s = _uiState.value
        val board = ChessEngine.applyMove(s.board, move)
        // Status is computed on the new board, so a mating move ends the game in the same update.
        val status = ChessEngine.status(board)
        val clock = s.clockState?.let { c ->
            val inc = timeControl.incrementMillis
            when {
                status != GameStatus.ONGOING -> c.copy(running = null)
                // s.board is the position before the move, so its side to move is the mover. The
                // mover gets the increment and the clock switches: White at 58 000 ms with a 2 000
                // ms increment becomes 60 000 ms, and Black's time starts running.
                s.board.sideToMove == PieceColor.WHITE -> c.copy(whiteMillis = c.whiteMillis + inc, running = PieceColor.BLACK)
                else -> c.copy(blackMillis = c.blackMillis + inc, running = PieceColor.WHITE)
            }
        }
        _uiState.update {
            it.copy(board = board, status = status, lastMove = move, selectedSquare = null, legalTargetsFromSelected = emptySet(), pendingPromotion = null, clockState = clock)
        }
        // Only own moves are sent, so a move received from the opponent is never echoed back.
        if (mine && s.mode == GameMode.VS_PLAYER_NETWORK) {
            send(JSONObject().put("t", "move").put("from", move.from).put("to", move.to).put("promo", move.promotion?.name))
        }
        // The AI answers only in VS_AI mode and only when the new side to move is not the player.
        if (status != GameStatus.ONGOING) gameOver() else if (s.mode == GameMode.VS_AI && board.sideToMove != s.myColor) aiMove(board)
    }

    private fun aiMove(board: Board) {
        _uiState.update { it.copy(aiThinking = true) }
        viewModelScope.launch {
            // The search runs on Dispatchers.Default at the level stored in ProfileStore, off the
            // main thread.
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(board, ProfileStore.aiLevel) }
            _uiState.update { it.copy(aiThinking = false) }
            // The reply is applied only if the board still equals the one searched, so a result
            // that arrives after a restart or another change is dropped.
            if (move != null && _uiState.value.board == board) play(move, false)
        }
    }

    private fun end(status: GameStatus, resigned: PieceColor? = null) {
        // Ending the game clears both draw-offer flags.
        _uiState.update { it.copy(status = status, resignedSide = resigned, drawOfferSentByMe = false, drawOfferFromOpponent = false) }
        gameOver()
    }

    /** A finished network game moves the own Elo (K = 32). */
    private fun gameOver() {
        val s = _uiState.value
        // Only network games that have received an opponent profile change the rating.
        val opponent = s.opponentProfile ?: return
        if (s.mode != GameMode.VS_PLAYER_NETWORK) return
        val winner = when (s.status) {
            // In checkmate the side to move is the mated side, so the winner is its opposite.
            GameStatus.CHECKMATE -> s.board.sideToMove.opposite
            GameStatus.RESIGNATION -> s.resignedSide?.opposite
            else -> null
        }
        // Any status without a winner scores 0.5.
        val score = if (winner == null) 0.5 else if (winner == s.myColor) 1.0 else 0.0
        val me = ProfileStore.profile
        // Example: own 1500 against 1700 gives 1 / (1 + 10^0.5) ≈ 0.24, so a win saves 1524, a
        // draw 1508 and a loss 1492.
        val expected = 1 / (1 + 10.0.pow((opponent.elo - me.elo) / 400.0))
        ProfileStore.save(me.copy(elo = (me.elo + 32 * (score - expected)).roundToInt()))
    }

    private fun send(json: JSONObject) {
        ble?.send(json.toString())
    }

    private fun onConnection(c: ConnectionState) {
        // States other than CONNECTED are only recorded; CONNECTED itself is recorded when the
        // opponent's hello arrives.
        if (c != ConnectionState.CONNECTED) return _uiState.update { it.copy(connectionState = c) }
        val p = ble!!.profile()
        // The hello carries the own profile, the public key and a signature over signedText, which
        // the receiving side checks in hello.
        send(JSONObject().put("t", "hello").put("id", p.playerId).put("name", p.name).put("elo", p.elo).put("avatar", p.avatarBase64)
            .put("bg", p.backgroundBase64).put("key", ProfileStore.publicKey).put("sig", ProfileStore.sign(signedText(p))))
    }

    private fun receive(j: JSONObject) {
        val s = _uiState.value
        // Unlisted types are ignored. A received move is applied only when it is the opponent's
        // turn and the move is legal on the current board; otherwise it is dropped, and an empty
        // promo means no promotion.
        when (j.getString("t")) {
            "hello" -> hello(j)
            "move" -> Move(j.getInt("from"), j.getInt("to"), j.optString("promo").ifEmpty { null }?.let(PieceType::valueOf))
                .takeIf { s.board.sideToMove != s.myColor && it in ChessEngine.legalMoves(s.board) }?.let { play(it, false) }
            "draw" -> _uiState.update { it.copy(drawOfferFromOpponent = true) }
            "drawReply" -> if (j.getBoolean("accept")) end(GameStatus.DRAW_AGREEMENT) else _uiState.update { it.copy(drawOfferSentByMe = false) }
            "resign" -> end(GameStatus.RESIGNATION, s.myColor.opposite)
            "chat" -> _uiState.update {
                // Incoming chat raises the unread count, which markChatRead clears; own messages
                // never raise it.
                it.copy(chatMessages = it.chatMessages + ChatMessage(false, j.optString("text").ifEmpty { null }, j.optString("image").ifEmpty { null }),
                    unreadChatCount = it.unreadChatCount + 1)
            }
            "rematch" -> _uiState.update { it.copy(rematchOfferFromOpponent = true) }
            "rematchReply" -> if (j.getBoolean("accept")) rematch() else _uiState.update { it.copy(rematchOfferedByMe = false) }
            "leave" -> _uiState.update { it.copy(opponentLeft = true) }
        }
    }

    /**
     * The game starts with the opponent's hello. Its key signs "id|name|elo": a missing or bad
     * signature leaves the opponent unverified; a key that differs from the one stored for that id
     * warns of impersonation; the first key seen for an id is stored and its fingerprint shown.
     */
    private fun hello(j: JSONObject) {
        // Empty avatar or background fields become null.
        val p = PlayerProfile(j.getString("id"), j.getString("name"), j.getInt("elo"), j.optString("avatar").ifEmpty { null }, j.optString("bg").ifEmpty { null })
        val key = j.optString("key")
        val verified = ProfileStore.verify(key, signedText(p), j.optString("sig"))
        // A key that cannot be fingerprinted yields null instead of failing the whole hello.
        val fingerprint = runCatching { ProfileStore.fingerprint(key) }.getOrNull()
        val stored = ProfileStore.trustedFingerprint(p.playerId)
        // A key is stored only after a verified signature, and only when none is stored for this
        // id yet.
        val firstMeeting = verified && stored == null
        if (firstMeeting) ProfileStore.trust(p.playerId, p.name, fingerprint!!)
        FriendsStore.record(p)
        _uiState.update {
            // Untrusted means a stored fingerprint exists and differs from this one; the
            // fingerprint is shown only on a first meeting.
            it.copy(gameStarted = true, connectionState = ConnectionState.CONNECTED, opponentProfile = p, opponentUnverified = !verified,
                opponentUntrusted = stored != null && stored != fingerprint, newPeerFingerprint = if (firstMeeting) fingerprint else null)
        }
    }

    /** What a hello's key signs; both sides build it here. */
    private fun signedText(p: PlayerProfile) = "${p.playerId}|${p.name}|${p.elo}"

    /**
     * Only the flag is set here; the drawReply that comes back either ends the game or clears the
     * flag.
     */
    fun offerDraw() {
        send(JSONObject().put("t", "draw"))
        _uiState.update { it.copy(drawOfferSentByMe = true) }
    }

    fun respondToDrawOffer(accept: Boolean) {
        send(JSONObject().put("t", "drawReply").put("accept", accept))
        // Both sides end the game: the opponent when this drawReply arrives, and this side right
        // here.
        if (accept) end(GameStatus.DRAW_AGREEMENT) else _uiState.update { it.copy(drawOfferFromOpponent = false) }
    }

    fun resign() {
        send(JSONObject().put("t", "resign"))
        // Records the own colour as resigned, so gameOver counts the opponent as the winner.
        end(GameStatus.RESIGNATION, _uiState.value.myColor)
    }

    fun sendChatMessage(text: String) = chat(ChatMessage(true, text = text))

    fun sendChatImage(base64: String) = chat(ChatMessage(true, imageBase64 = base64))

    private fun chat(m: ChatMessage) {
        send(JSONObject().put("t", "chat").put("text", m.text).put("image", m.imageBase64))
        // Own messages are appended without touching the unread count.
        _uiState.update { it.copy(chatMessages = it.chatMessages + m) }
    }

    fun markChatRead() = _uiState.update { it.copy(unreadChatCount = 0) }

    fun offerRematch() {
        send(JSONObject().put("t", "rematch"))
        _uiState.update { it.copy(rematchOfferedByMe = true) }
    }

    fun acceptRematch() {
        send(JSONObject().put("t", "rematchReply").put("accept", true))
        // Both sides reset: this one now, and the offering side when the accepting rematchReply
        // reaches it.
        rematch()
    }

    fun declineRematch() {
        send(JSONObject().put("t", "rematchReply").put("accept", false))
        _uiState.update { it.copy(rematchOfferFromOpponent = false) }
    }

    /** A fresh game with the same opponent and colours. */
    private fun rematch() = _uiState.update {
        // Board, status, offers and the verification flags return to their defaults, and no new
        // hello is exchanged.
        GameUiState(mode = it.mode, myColor = it.myColor, connectionState = it.connectionState, gameStarted = true,
            opponentProfile = it.opponentProfile, chatMessages = it.chatMessages, unreadChatCount = it.unreadChatCount)
    }

    fun leaveNetworkGame() {
        // Only network games have a peer to notify.
        if (_uiState.value.mode != GameMode.VS_PLAYER_NETWORK) return
        // The leave message goes out before the transport closes, and clearing ble makes any later
        // send do nothing.
        send(JSONObject().put("t", "leave"))
        ble?.close()
        ble = null
    }
}
