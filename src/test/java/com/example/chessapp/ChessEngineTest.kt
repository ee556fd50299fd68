/*
 * Checks ChessEngine rules on short move sequences and hand-built positions: mate and stalemate,
 * castling, en passant, promotion and the draw statuses. Helpers turn square names into indices
 * and fold moves over a board, asserting that each move is legal before it is applied.
 */
package com.example.chessapp

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor.BLACK
import com.example.chessapp.engine.PieceColor.WHITE
import com.example.chessapp.engine.PieceType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Rank times 8 plus file, so a1 = 0, h1 = 7, e2 = 12 and e4 = 28.
 */
fun sq(name: String) = (name[1] - '1') * 8 + (name[0] - 'a')

/** Plays moves given as "e2e4", each checked to be legal. */
fun play(vararg moves: String, from: Board = Board.initial) = moves.fold(from) { b, m ->
    val move = Move(sq(m.take(2)), sq(m.substring(2, 4)))
    // The move text is the failure message, so a rejected move names itself.
    assertTrue(m, move in ChessEngine.legalMoves(b))
    ChessEngine.applyMove(b, move)
}

class ChessEngineTest {
    /**
     * Starts from an empty board with only the given pieces; the corners a1, h1, a8 and h8 (0, 7,
     * 56, 63) fill the third argument.
     */
    private fun board(vararg pieces: Pair<String, Piece>, side: com.example.chessapp.engine.PieceColor = WHITE) =
        Board(MutableList<Piece?>(64) { null }.apply { pieces.forEach { (s, p) -> this[sq(s)] = p } }, side, setOf(0, 7, 56, 63))
    private val kings = arrayOf("e1" to Piece(KING, WHITE), "e8" to Piece(KING, BLACK))
    private fun targets(b: Board, s: String) = ChessEngine.legalMovesFrom(b, sq(s)).map { it.to }

    @Test
    fun mateAndStalemate() {
        // Shortest mate: after f3 and g4, Black's queen on h4 mates.
        assertEquals(GameStatus.CHECKMATE, ChessEngine.status(play("f2f3", "e7e5", "g2g4", "d8h4")))
        // Black's king on h8 is not in check, yet g8, g7 and h7 are all covered, so Black has no
        // legal move.
        val b = board("h8" to Piece(KING, BLACK), "g6" to Piece(QUEEN, WHITE), "f7" to Piece(KING, WHITE), side = BLACK)
        assertEquals(GameStatus.STALEMATE, ChessEngine.status(b))
    }

    @Test
    fun castlingNeverThroughCheckAndLostWithTheRook() {
        val open = board(*kings, "h1" to Piece(ROOK, WHITE))
        assertTrue(sq("g1") in targets(open, "e1"))
        // A black rook on f8 covers f1, which the king crosses, so castling is refused.
        assertFalse(sq("g1") in targets(board(*kings, "h1" to Piece(ROOK, WHITE), "f8" to Piece(ROOK, BLACK)), "e1"))
        val castled = ChessEngine.applyMove(open, Move(sq("e1"), sq("g1")))
        assertEquals(Piece(ROOK, WHITE), castled.squares[sq("f1")])
        // The rook leaves and returns, restoring the position, yet castling stays lost.
        assertFalse(sq("g1") in targets(play("h1h2", "e8d8", "h2h1", "d8e8", from = open), "e1"))
    }

    @Test
    fun enPassantOnTheNextMoveOnly() {
        val b = play("e2e4", "a7a6", "e4e5", "d7d5")
        // Capturing en passant on d6 removes the pawn from d5.
        assertEquals(null, play("e5d6", from = b).squares[sq("d5")])
        // After one other pair of moves, the capture is no longer offered.
        assertFalse(sq("d6") in targets(play("h2h3", "h7h6", from = b), "e5"))
    }

    @Test
    fun promotionOffersFourPieces() {
        val b = board(*kings, "a7" to Piece(PAWN, WHITE))
        assertEquals(listOf(QUEEN, ROOK, BISHOP, KNIGHT), ChessEngine.legalMovesFrom(b, sq("a7")).map { it.promotion })
        assertEquals(Piece(KNIGHT, WHITE), ChessEngine.applyMove(b, Move(sq("a7"), sq("a8"), KNIGHT)).squares[sq("a8")])
    }

    @Test
    fun draws() {
        // A clock of 99 plus one quiet knight move reaches 100 half-moves.
        assertEquals(GameStatus.DRAW_50_MOVES, ChessEngine.status(play("g1f3", from = Board.initial.copy(halfmoveClock = 99))))
        val twice = play("g1f3", "g8f6", "f3g1", "f6g8")
        assertEquals(GameStatus.ONGOING, ChessEngine.status(twice))
        // The start position appears here for the third time, after two appearances in twice.
        assertEquals(GameStatus.DRAW_REPETITION, ChessEngine.status(play("g1f3", "g8f6", "f3g1", "f6g8", from = twice)))
        fun status(vararg p: Pair<String, Piece>) = ChessEngine.status(board(*kings, *p))
        assertEquals(GameStatus.DRAW_MATERIAL, status())
        assertEquals(GameStatus.DRAW_MATERIAL, status("c3" to Piece(KNIGHT, WHITE)))
        // c1 and f8 are both dark, since file plus rank index is even (2 + 0 and 5 + 7), so
        // same-coloured bishops cannot mate.
        assertEquals(GameStatus.DRAW_MATERIAL, status("c1" to Piece(BISHOP, WHITE), "f8" to Piece(BISHOP, BLACK)))
        // c8 is light (2 + 7 is odd), so opposite-coloured bishops keep the game ongoing.
        assertEquals(GameStatus.ONGOING, status("c1" to Piece(BISHOP, WHITE), "c8" to Piece(BISHOP, BLACK)))
        assertEquals(GameStatus.ONGOING, status("a3" to Piece(ROOK, WHITE)))
    }
}
